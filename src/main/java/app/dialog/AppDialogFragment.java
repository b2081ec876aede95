/*
 * Shows a DelegateDialog built with the fragment's theme and applies the fragment's dialog style
 * through that dialog's requestFeature. Any other dialog type is handed to the base setupDialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import fragment.BaseDialogFragment;

/**
 * 用于展示DelegateDialog
 */
public class AppDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A getTheme() of 0 makes DelegateDialog fall back to the context's dialogTheme attribute.
        return new DelegateDialog(getContext(), getTheme());
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        if (dialog instanceof DelegateDialog) {
            final DelegateDialog delegateDialog = (DelegateDialog) dialog;
            // STYLE_NO_INPUT falls through to NO_FRAME and NO_TITLE, so it is also untitled. Other
            // styles leave a DelegateDialog unchanged.
            switch (style) {
                case STYLE_NO_INPUT:
                    // These flags make the window neither focusable nor touchable, so it takes no
                    // input.
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // 继续执行下面的去除标题
                case STYLE_NO_FRAME:
                case STYLE_NO_TITLE:
                    delegateDialog.requestFeature(Window.FEATURE_NO_TITLE);
            }
        } else {
            super.setupDialog(dialog, style);
        }
    }
}
