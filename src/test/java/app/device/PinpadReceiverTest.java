/*
 * Shows how the PIN-pad receiver maps the resultCode extra of a recvpinblock broadcast onto the
 * callback. Each enter call registers a fresh receiver, sends one broadcast and idles the main
 * looper. The shared calls list records every answer as text, in order.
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
import java.util.Arrays;
import java.util.List;

import app.callback.PinpadCallback;

@RunWith(RobolectricTestRunner.class)
public class PinpadReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final PinpadCallback callback = new PinpadCallback() {
        @Override
        public void onFinish(byte[] pinBlock, boolean noPinEntered) {
            calls.add("finish " + Arrays.toString(pinBlock) + " " + noPinEntered);
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onError(int code) {
            calls.add("error " + code);
        }
    };

    /** One PIN entry: a receiver is registered for it and answered once. */
    private void enter(Intent answer) {
        app.registerReceiver(new PinpadReceiver(callback, app), new IntentFilter("recvpinblock"));
        app.sendBroadcast(answer.setAction("recvpinblock"));
        // Broadcasts are delivered on the main looper, so the receiver runs only once this idle is
        // done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultCodesReachTheirCallbacks() {
        // resultCode 0 with data gives onFinish with the block and false; the bytes 0x12 and 0x34
        // print as 18 and 52.
        enter(new Intent().putExtra("resultCode", 0).putExtra("resultData", new byte[]{0x12, 0x34}));
        // resultCode 0 without resultData gives a null block, with noPinEntered true.
        enter(new Intent().putExtra("resultCode", 0));
        enter(new Intent().putExtra("resultCode", -1));
        // An intent with no resultCode is answered like -1, with a cancel.
        enter(new Intent());
        // Any other code, here -3, goes to onError unchanged.
        enter(new Intent().putExtra("resultCode", -3));
        assertEquals(List.of("finish [18, 52] false", "finish null true", "cancel", "cancel", "error -3"), calls);
        // Five receivers were registered and none remains, so each one unregisters itself after
        // its answer.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }
}
