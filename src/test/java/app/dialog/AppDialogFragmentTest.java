/*
 * Shows an AppDialogFragment in a Robolectric activity and inspects the Dialog it creates. With
 * style 0 it is a DelegateDialog whose content view can be found by id and whose window keeps its
 * title; styles 1 to 3 give untitled windows, and only style 3 also makes the window not
 * focusable.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDialogFragmentTest {

    private Dialog show(int style) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDialogFragment fragment = new AppDialogFragment();
        fragment.setStyle(style, 0);
        fragment.show(activity.getFragmentManager(), "dialog");
        // Runs the show transaction at once, so getDialog returns the created dialog instead of
        // null.
        activity.getFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }

    @Test
    public void contentViewSetThroughDelegateIsFound() {
        Dialog dialog = show(0);
        assertTrue(dialog instanceof DelegateDialog);
        assertTrue(dialog.isShowing());
        TextView text = new TextView(dialog.getContext());
        text.setId(42);
        dialog.setContentView(text);
        assertSame(text, dialog.findViewById(42));
        assertFalse(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    }

    @Test
    public void stylesGiveUntitledDialogs() {
        for (int style = 1; style <= 3; style++) {
            Dialog dialog = show(style);
            assertTrue("style " + style, dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
            int notFocusable = dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Comparing two booleans checks both directions at once: the flag must be clear for
            // styles 1 and 2 and set for 3.
            assertEquals("style " + style, style == 3, notFocusable != 0);
        }
    }
}
