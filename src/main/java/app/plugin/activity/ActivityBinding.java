/*
 * Gives a plugin the Activity it is attached to, and lets it register and later remove listeners
 * for activity results and saved state.
 */
package app.plugin.activity;

import android.app.Activity;
import android.os.Bundle;

import common.ActivityResultListener;
import common.OnSaveStateListener;

public interface ActivityBinding {

    /**
     * Get the reference of the {@link Activity}
     */
    Activity getActivity();

    /**
     * Returned untyped, so callers cast it to the lifecycle type they expect.
     */
    Object getLifecycle();

    void addActivityResultListener(ActivityResultListener listener);

    void removeActivityResultListener(ActivityResultListener listener);

    void addOnSaveStateListener(OnSaveStateListener listener);

    void removeOnSaveStateListener(OnSaveStateListener listener);

    public interface ActivityStateListener {
        void onSaveInstanceState(Bundle outState);

        void onRestoreInstanceState(Bundle savedInstanceState);
    }
}
