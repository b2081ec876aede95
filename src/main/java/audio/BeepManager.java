package audio;

import android.app.Activity;

/**
 * {@link capture.BeepManager} under the name that the ZBar scan screen imports.
 */
public class BeepManager extends capture.BeepManager {

    public BeepManager(Activity activity) {
        super(activity);
    }
}
