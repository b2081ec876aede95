/*
 * A Dialog whose content, view lookup, title and options menu go through an AppCompatDelegate that
 * getDelegate creates on first use. The constructor creates the delegate and gives it the resolved
 * theme. Key events route through KeyEventDispatcher back into the plain Dialog dispatch. onCreate
 * and onStop forward to the delegate, with the view factory installed before the dialog's own
 * onCreate. The action mode callbacks do nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.KeyEventDispatcher;
import view.ActionMode;

/**
 * 通过代理对象实现的Dialog，窗口相关的操作都交给代理对象处理.
 */
public class DelegateDialog extends Dialog implements DialogCallback {

    /**
     * Handed to KeyEventDispatcher so it can reach Dialog's own dispatchKeyEvent; calling the
     * overridden dispatchKeyEvent here instead would recurse.
     */
    private final KeyEventDispatcher.Component keyDispatcher = new KeyEventDispatcher.Component() {
        /**
         * 调用原Dialog#dispatchKeyEvent方法以支持按键事件分发机制
         */
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return DelegateDialog.this.superDispatchKeyEvent(event);
        }
    };

    private AppCompatDelegate delegate;

    public DelegateDialog(Context context, int themeResId) {
        // The theme is resolved twice with the same result, once for the Dialog window and once
        // for the delegate.
        super(context, resolveDialogTheme(context, themeResId));
        final AppCompatDelegate delegate = getDelegate();
        delegate.setTheme(resolveDialogTheme(context, themeResId));
        // Called here with null and again from onCreate with the saved state.
        delegate.onCreate(null);
    }

    /**
     * Zero means no explicit theme, so the context's dialogTheme attribute supplies the resource
     * id; any other id is returned unchanged.
     */
    private static int resolveDialogTheme(Context context, int resId) {
        if (resId == 0) {
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(res.Attr.dialogTheme, outValue, true);
            resId = outValue.resourceId;
        }

        return resId;
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created with this dialog as both the host and the callback.
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final View decorView = getWindow().getDecorView();
        // Dispatch goes through the decor view and keyDispatcher rather than straight to Dialog.
        return KeyEventDispatcher.dispatchKeyEvent(keyDispatcher, decorView, this, event);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return getDelegate().findViewById(id);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // noop
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // noop
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * 本方法固定返回null.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.ActionModeCallback callback) {
        // noop
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Comes before super.onCreate so the delegate's view inflation hook is in place before any
        // content is inflated.
        getDelegate().installViewFactory();
        super.onCreate(savedInstanceState);
        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        // Sets the platform title and the delegate's title, so the text is held in both places.
        super.setTitle(titleId);
        getDelegate().setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getDelegate().setTitle(title);
    }
}
