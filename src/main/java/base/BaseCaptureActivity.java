package base;

/**
 * Base of the scan screens: the scan timeout of {@link activity.BaseCaptureActivity}.
 */
public class BaseCaptureActivity extends activity.BaseCaptureActivity {
}
