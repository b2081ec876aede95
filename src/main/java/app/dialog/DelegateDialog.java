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
     * Key events go through KeyEventDispatcher first. This component's callback must reach
     * Dialog's own dispatchKeyEvent, not the override below, or dispatch would recurse forever.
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
        // A theme id of 0 is replaced by the theme's dialogTheme attribute before both the Dialog
        // and the delegate see it.
        super(context, resolveDialogTheme(context, themeResId));
        final AppCompatDelegate delegate = getDelegate();
        delegate.C(resolveDialogTheme(context, themeResId));
        // q is called here with null and again from onCreate with the saved state.
        delegate.q(null);
    }

    private static int resolveDialogTheme(Context context, int resId) {
        // Only 0 triggers the lookup. If the attribute is undefined the id stays 0 and is returned
        // as is.
        if (resId == 0) {
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(res.Attr.dialogTheme, outValue, true);
            resId = outValue.resourceId;
        }

        return resId;
    }

    public AppCompatDelegate getDelegate() {
        // Created on first use, so the constructor can call this after super. The dialog serves as
        // both owner and callback.
        if (delegate == null) {
            delegate = AppCompatDelegate.f(this, this);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return getDelegate().y(featureId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final View decorView = getWindow().getDecorView();
        // Gives the decor view a chance at the event before Dialog's default handling.
        return KeyEventDispatcher.dispatchKeyEvent(keyDispatcher, decorView, this, event);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return getDelegate().g(id);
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
        getDelegate().m();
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
        // The delegate calls bracket super.onCreate; keep one before it and one after.
        getDelegate().l();
        super.onCreate(savedInstanceState);
        getDelegate().q(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().w();
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().z(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().A(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().B(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Both the window title and the delegate are updated; the resource id is resolved to a
        // string for the delegate.
        getDelegate().D(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getDelegate().D(title);
    }
}
