/*
 * Constructing it logs the request and stores the given context in the field inherited from
 * BaseBridge.
 */
package app.device;

import android.content.Context;

import bridge.BaseBridge;
import logging.Logger;

/**
 * 密码键盘
 */
public class Pinpad extends BaseBridge {

    public Pinpad(Context context) {
        Logger.info(getClass(), "获取Pinpad");
        Logger.info(getClass(), "Get Pinpad");
        this.context = context;
    }
}
