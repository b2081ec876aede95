package androidx.core.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for AndroidX Core's KeyEventDispatcher: hands the key event to the component's own
 * dispatch.
 */
public final class KeyEventDispatcher {

    private KeyEventDispatcher() {
    }

    public static boolean dispatchKeyEvent(Component component, View root, Window.Callback callback, KeyEvent event) {
        // Root and callback are ignored here, so the event always goes straight to the component,
        // which AndroidX does only from API 28 on.
        return component != null && component.superDispatchKeyEvent(event);
    }

    public interface Component {
        boolean superDispatchKeyEvent(KeyEvent event);
    }
}
