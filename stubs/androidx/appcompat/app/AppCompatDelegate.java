package androidx.appcompat.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.dialog.DialogCallback;

/**
 * Stand-in for AndroidX AppCompat's AppCompatDelegate, with the members that the app's dialog
 * calls. It does the work directly on the dialog's own window; there is no action bar.
 */
public class AppCompatDelegate {

    private final Dialog dialog;

    private AppCompatDelegate(Dialog dialog) {
        this.dialog = dialog;
    }

    public static AppCompatDelegate create(Dialog dialog, DialogCallback callback) {
        // The callback is ignored here, while AppCompat's delegate keeps it for action mode
        // events.
        return new AppCompatDelegate(dialog);
    }

    private Window window() {
        return dialog.getWindow();
    }

    public void setTheme(int themeResId) {
        // The dialog was built with this theme already.
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        window().addContentView(view, params);
    }

    public boolean requestWindowFeature(int featureId) {
        return window().requestFeature(featureId);
    }

    public <T extends View> T findViewById(int id) {
        return window().findViewById(id);
    }

    public void invalidateOptionsMenu() {
        window().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    /**
     * This is empty here, while AppCompat installs its layout inflater factory in this call.
     */
    public void installViewFactory() {
    }

    public void onStop() {
    }

    public void setContentView(int layoutResId) {
        window().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        window().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        window().setContentView(view, params);
    }

    public void setTitle(CharSequence title) {
        window().setTitle(title);
    }
}
