package app.dialog;

import view.ActionMode;

/**
 * Dialog回调接口.
 */
public interface DialogCallback {

    /**
     * ActionMode被开启时调用.
     */
    void onSupportActionModeStarted(ActionMode mode);

    /**
     * ActionMode被关闭时调用.
     */
    void onSupportActionModeFinished(ActionMode mode);

    /**
     * ActionMode即将被开启时调用.
     */
    ActionMode onWindowStartingSupportActionMode(ActionMode.ActionModeCallback callback);
}
