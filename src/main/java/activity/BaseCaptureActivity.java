/*
 * Arms a one-shot timer in onCreate from AppConfig's scanTimeout and disarms it in onDestroy. When
 * the timer fires, onTimeout logs and calls onScanFailed, which finishes the activity unless a
 * subclass overrides it; trackPage and applyScanConfig only log.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.util.AppConfig;
import logging.Logger;

/**
 * Base of the scan screens. A scan that has not ended after AppConfig.scanTimeout ms (0: no limit)
 * times out; a timeout counts as a failed scan, and a failed scan closes the screen.
 */
public class BaseCaptureActivity extends Activity {

    /**
     * Bound to the main looper, so onTimeout runs on the UI thread.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long timeout = AppConfig.getInstance().scanTimeout;
        if (timeout > 0) {
            // Example: a scanTimeout of 30000 fires onTimeout 30 seconds after onCreate; a
            // negative value is treated like 0 and posts nothing.
            timeoutHandler.postDelayed(timeoutTask, timeout);
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps onTimeout from running after destruction; this is harmless when no timer was
        // posted.
        timeoutHandler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    protected void onTimeout() {
        Logger.info(getClass(), "scan timeout");
        onScanFailed();
    }

    protected void onScanFailed() {
        finish();
    }

    /** Notes which page is shown. */
    protected void trackPage(String page) {
        Logger.info(getClass(), "page: " + page);
    }

    /** Takes the scan settings that AppConfig holds for the screen; the base only notes them. */
    protected void applyScanConfig(Object config) {
        Logger.info(getClass(), "scan config: " + config);
    }
}
