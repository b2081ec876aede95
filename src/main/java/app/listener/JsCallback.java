/*
 * Callback for a card search: onResult gives the found card's type and data, onError the failure.
 */
package app.listener;

import android.content.Intent;

/**
 * 寻卡结果回调.
 */
public interface JsCallback {
    void onResult(int cardType, Intent data);

    void onError(Intent error);
}
