/*
 * Finishes the given activity after five minutes without a call to onActivity. It uses one
 * main-thread handler and keeps at most one finish pending.
 */
package capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen after five minutes without a decode while it is in front.
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(Activity activity) {
        finisher = activity::finish;
    }

    /** Something happened: the five minutes start again. */
    public void onActivity() {
        // Removing before posting keeps a single pending finish, so the delay always counts from
        // the latest call.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void onResume() {
        // Resuming starts a fresh five minutes rather than continuing the paused count.
        onActivity();
    }

    public void shutdown() {
        onPause();
    }
}
