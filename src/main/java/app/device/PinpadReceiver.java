/*
 * Handles one PIN pad result broadcast. It unregisters itself on the first delivery, then maps the
 * result code to the callback. Code 0 means finish, -1 means cancel and any other code is an
 * error.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.callback.PinpadCallback;
import logging.Logger;

public class PinpadReceiver extends BroadcastReceiver {
    private PinpadCallback callback;
    private Context context;
    //构造函数
    public PinpadReceiver(PinpadCallback callback, Context context){
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(getClass(), "进入PinpadBroadcastReceiver");
        Logger.debug(getClass(), "Enter the PinpadBroadcastReceiver");
        Logger.debug(getClass(), "接收广播recvpinblock");
        Logger.debug(getClass(), "Receiving broadcast recvpinblock");
        // A missing resultCode reads as -1, so it is treated as a cancel.
        int resultCode = intent.getIntExtra("resultCode", -1);

        Logger.debug(getClass(), "resultCode = " + resultCode);
        // Unregistering first keeps this a one-shot receiver. It uses the constructor's context,
        // which must be the one the receiver was registered with.
        this.context.unregisterReceiver(this);
        try {
            if (0 == resultCode) {
                Logger.debug(getClass(), "onFinish");
                byte[] pinblock = intent.getByteArrayExtra("resultData");
                // With data, the block is passed with the flag false. Without data, null is passed
                // with the flag true.
                if (pinblock != null) {
                    Logger.debug(getClass(), "存在data数据");
                    Logger.debug(getClass(), "Existing data data");
                    callback.onFinish(pinblock,false);
                } else {
                    Logger.debug(getClass(), "直接确认");
                    Logger.debug(getClass(), "Directly to confirm");
                    callback.onFinish(pinblock,true);
                }
            } else if (-1 == resultCode) {
                callback.onCancel();
            } else {
                // Any other code, for example 3, is passed through unchanged.
                callback.onError(resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
