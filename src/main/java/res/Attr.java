/*
 * Gives the platform's dialogTheme attribute id a local name for the dialog code.
 */
package res;

/**
 * Theme attributes that the dialogs resolve.
 */
public final class Attr {

    public static final int dialogTheme = android.R.attr.dialogTheme;

    private Attr() {
    }
}
