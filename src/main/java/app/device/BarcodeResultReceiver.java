/*
 * Delivers one scan result from a broadcast to a ResultCallback. onReceive reads the result text
 * and an int status from the intent, and may unregister itself through the context given at
 * construction. It then calls onResult when the status is 0 and onFinish otherwise.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callback.ResultCallback;
import logging.Logger;

public class BarcodeResultReceiver extends BroadcastReceiver {

    private ResultCallback listener;
    private Context context; //上下文实例
    private boolean keepRegistered; // true 执行一次后依然保持注册

    public BarcodeResultReceiver(ResultCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
        keepRegistered = false; // default value
    }

    /**
     * overloaded constructor
     * @param listener
     * @param context
     * @param keepRegistered true if you want to keep registered, meaning it will be able to receive multiple barcode data
     */
    public BarcodeResultReceiver(ResultCallback listener, Context context, boolean keepRegistered) {
        this.listener = listener;
        this.context = context;
        this.keepRegistered = keepRegistered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.info(this.getClass(), "进入BarcodeBroadcastReceiver");
        Logger.info(this.getClass(), "Enter the BarcodeBroadcastReceiver");

        Logger.info(this.getClass(), "接收广播BarcodeResultAction");
        Logger.info(this.getClass(), "Receive broadcast BarcodeResultAction");

        String resultString;
        int code;
        resultString = intent.getStringExtra("code");
        // A missing resultCode extra defaults to 1, so such a broadcast goes to onFinish rather
        // than onResult. A missing code extra gives a null resultString.
        code = intent.getIntExtra("resultCode", 1);
        Logger.info(this.getClass(), "resultString = " + resultString);
        Logger.info(this.getClass(), "code = " + code);
        // Unregistering uses the stored context, not the one passed in. It runs before the
        // callback and outside the try, so the receiver is already gone even if the listener
        // throws.
        if (!keepRegistered) {
            this.context.unregisterReceiver(this);  //取消注册广播
        }

        // Exceptions from the listener are printed and swallowed, so they never leave onReceive.
        try {
            if (code != 0) {
                Logger.info(this.getClass(), "onFinish");
                listener.onFinish(code, resultString);
            } else {
                Logger.info(this.getClass(), "回调扫描结果给上层");
                Logger.info(this.getClass(), "The callback results are given to the upper class");
                listener.onResult(resultString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
