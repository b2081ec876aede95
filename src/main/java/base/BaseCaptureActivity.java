package base;

/**
 * {@link activity.BaseCaptureActivity} under the name that the ZBar scan screen imports.
 */
public class BaseCaptureActivity extends activity.BaseCaptureActivity {
}
