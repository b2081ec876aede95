/*
 * Records the style passed to setStyle and gives the platform STYLE_NORMAL instead. It then
 * applies the recorded style itself in setupDialog, each time the layout inflater is requested
 * after the dialog exists. Subclasses override setupDialog to change how a style is applied.
 */
package fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

/**
 * DialogFragment whose style is applied through {@link #setupDialog}, so subclasses can apply it
 * their own way.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Defaults to STYLE_NORMAL, for which setupDialog does nothing.
     */
    private int style = STYLE_NORMAL;

    @Override
    public void setStyle(int style, int theme) {
        this.style = style;
        // The platform applies no style of its own; setupDialog does it.
        super.setStyle(STYLE_NORMAL, theme);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // getDialog is null when the fragment shows no dialog, and then no style is applied.
        if (getDialog() != null) {
            setupDialog(getDialog(), style);
        }
        return inflater;
    }

    public void setupDialog(Dialog dialog, int style) {
        switch (style) {
            case STYLE_NO_INPUT:
                // This case has no break, so STYLE_NO_INPUT also falls through to the no-title
                // request below.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            case STYLE_NO_FRAME:
            case STYLE_NO_TITLE:
                // requestWindowFeature must come before the dialog's content is set, which is why
                // this runs from onGetLayoutInflater.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
}
