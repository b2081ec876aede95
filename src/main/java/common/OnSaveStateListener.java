/*
 * Lets an object save its state into the outgoing Bundle and restore it from the saved one.
 */
package common;

import android.os.Bundle;

/**
 * 保存/恢复状态监听.
 */
public interface OnSaveStateListener {
    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
}
