package androidx.appcompat.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.dialog.DialogCallback;

/**
 * Stand-in for AndroidX AppCompat's AppCompatDelegate, with the shortened member names that the
 * app's dialog calls. It does the work directly on the dialog's own window; there is no action bar.
 */
public class AppCompatDelegate {

    private final Dialog dialog;

    private AppCompatDelegate(Dialog dialog) {
        this.dialog = dialog;
    }

    /** create(Dialog, callback) */
    public static AppCompatDelegate f(Dialog dialog, DialogCallback callback) {
        return new AppCompatDelegate(dialog);
    }

    private Window window() {
        return dialog.getWindow();
    }

    /** setTheme */
    public void C(int themeResId) {
        // The dialog was built with this theme already.
    }

    /** onCreate */
    public void q(Bundle savedInstanceState) {
    }

    /** addContentView */
    public void c(View view, ViewGroup.LayoutParams params) {
        window().addContentView(view, params);
    }

    /** requestWindowFeature */
    public boolean y(int featureId) {
        return window().requestFeature(featureId);
    }

    /** findViewById */
    public <T extends View> T g(int id) {
        return window().findViewById(id);
    }

    /** invalidateOptionsMenu */
    public void m() {
        window().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    /** installViewFactory */
    public void l() {
    }

    /** onStop */
    public void w() {
    }

    /** setContentView(int) */
    public void z(int layoutResId) {
        window().setContentView(layoutResId);
    }

    /** setContentView(View) */
    public void A(View view) {
        window().setContentView(view);
    }

    /** setContentView(View, LayoutParams) */
    public void B(View view, ViewGroup.LayoutParams params) {
        window().setContentView(view, params);
    }

    /** setTitle */
    public void D(CharSequence title) {
        window().setTitle(title);
    }
}
