package com.android.scanservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * Stand-in for the device's scan service apps. The scanner "sees" the image file that the system
 * property "scan.image" names; zxing decodes it.
 * - com.android.scanservice.scan.on / scan.button.down: answers "com.android.scanservice.scancontext"
 *   with the decoded text in "Scan_context" (nothing when the image holds no code).
 * - com.android.scanservice.get_param_request: answers "com.android.scanservice.get_param_feedback"
 *   with "string_token" = system property "scan.token".
 * - android.intent.action.SPECIAL_SCAN / ZXING_SCAN: answers on the result action (system property
 *   "scan.result.action", default "BarcodeResultAction") with "code" and "resultCode" 0; without a
 *   code it answers resultCode 1 once the request's "timeout" (ms) has passed.
 *   android.intent.action.STOP_SCAN drops a pending answer.
 */
public class ScanServiceReceiver extends BroadcastReceiver {

    private static final String PREFIX = "com.android.scanservice.";
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Registers a new service receiver on the context, as the installed apps would be. */
    public static ScanServiceReceiver register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{PREFIX + "scan.on", PREFIX + "scan.button.down", PREFIX + "get_param_request",
                "android.intent.action.SPECIAL_SCAN", "android.intent.action.ZXING_SCAN", "android.intent.action.STOP_SCAN"}) {
            filter.addAction(action);
        }
        ScanServiceReceiver receiver = new ScanServiceReceiver();
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final Context app = context.getApplicationContext();
        if (action.equals(PREFIX + "get_param_request")) {
            app.sendBroadcast(new Intent(PREFIX + "get_param_feedback").putExtra("string_token", System.getProperty("scan.token")));
            return;
        }
        if (action.startsWith(PREFIX)) {
            String code = decode();
            if (code != null) {
                app.sendBroadcast(new Intent(PREFIX + "scancontext").putExtra("Scan_context", code));
            }
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (action.equals("android.intent.action.STOP_SCAN")) {
            return;
        }
        final Intent answer = new Intent(System.getProperty("scan.result.action", "BarcodeResultAction"));
        String code = decode();
        if (code != null) {
            answer.putExtra("code", code).putExtra("resultCode", 0);
            handler.post(() -> app.sendBroadcast(answer));
        } else {
            answer.putExtra("code", "timeout").putExtra("resultCode", 1);
            handler.postDelayed(() -> app.sendBroadcast(answer), intent.getIntExtra("timeout", 0));
        }
    }

    /** Text of the code in the "scan.image" file, or null. */
    static String decode() {
        String path = System.getProperty("scan.image");
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
