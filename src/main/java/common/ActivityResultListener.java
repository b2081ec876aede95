/*
 * Receives the request code, result code and intent of a finished activity, and answers with a
 * boolean.
 */
package common;

import android.content.Intent;

/**
 * Activity结果监听.
 */
public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
