/*
 * Makes capture.BeepManager available under the audio package with the same constructor; all beep
 * behaviour is inherited.
 */
package audio;

import android.app.Activity;

/**
 * The beep of a read code, as {@link capture.BeepManager} plays it.
 */
public class BeepManager extends capture.BeepManager {

    public BeepManager(Activity activity) {
        super(activity);
    }
}
