/*
 * Sends real broadcasts to BarcodeResultReceiver under Robolectric and records what reaches the
 * callback. The tests expect resultCode 0 to pass the code extra to onResult. Any other result
 * code goes to onFinish with the code text, and a missing resultCode is read as 1. Built with two
 * arguments, the receiver unregisters itself after the first result; with true as the third
 * argument it stays registered.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import callback.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class BarcodeResultReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Records each outcome as "result CODE" or "finish CODE MESSAGE". */
    static class Calls extends ArrayList<String> implements app.callback.ResultCallback {
        @Override
        public void onResult(String result) {
            add("result " + result);
        }

        @Override
        public void onFinish(int code, String message) {
            add("finish " + code + " " + message);
        }
    }

    private final Calls calls = new Calls();
    private final ResultCallback callback = calls;

    private void send(Integer resultCode, String code) {
        Intent intent = new Intent("BarcodeResultAction").putExtra("code", code);
        if (resultCode != null) {
            intent.putExtra("resultCode", resultCode);
        }
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before the next
        // send or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneResultThenUnregistered() {
        app.registerReceiver(new BarcodeResultReceiver(callback, app), new IntentFilter("BarcodeResultAction"));
        send(0, "6901234567892");
        // Sent after the receiver has unregistered, so it must not add a call.
        send(0, "ignored");
        assertEquals(List.of("result 6901234567892"), calls);
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void otherCodesFinishAndKeptReceiverStays() {
        app.registerReceiver(new BarcodeResultReceiver(callback, app, true), new IntentFilter("BarcodeResultAction"));
        send(1, "超时");
        // No resultCode and no code extra, expected to be recorded as finish 1 null.
        send(null, null);
        send(9, "用户取消");
        // A result normally ends the search, but this receiver was kept, so it is still counted
        // below.
        send(0, "QR-1");
        assertEquals(List.of("finish 1 超时", "finish 1 null", "finish 9 用户取消", "result QR-1"), calls);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }
}
