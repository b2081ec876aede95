/*
 * Registers a ScanResultReceiver for the scan service's context and feedback actions and sends one
 * broadcast of each kind, checking that only scancontext broadcasts reach the callback, carrying
 * their Scan_context extra.
 */
package app.scan.receiver;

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

@RunWith(RobolectricTestRunner.class)
public class ScanResultReceiverTest {

    private static final String SERVICE = "com.android.scanservice.";

    @Test
    public void scanContextGoesToTheCallbackAndFeedbackDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> scans = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "scancontext");
        filter.addAction(SERVICE + "get_param_feedback");
        filter.addAction(SERVICE + "set_param_feedback");
        app.registerReceiver(new ScanResultReceiver(scans::add), filter);

        app.sendBroadcast(new Intent(SERVICE + "get_param_feedback").putExtra("string_token", "tok-1"));
        app.sendBroadcast(new Intent(SERVICE + "scancontext").putExtra("Scan_context", "https://example.com/p?id=7"));
        app.sendBroadcast(new Intent(SERVICE + "set_param_feedback").putExtra("set_param_result", 0));
        app.sendBroadcast(new Intent(SERVICE + "scancontext"));
        // Broadcasts are delivered on the main looper, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // A scancontext broadcast with no extra still calls back, with null; the feedback
        // broadcasts add nothing.
        assertEquals(java.util.Arrays.asList("https://example.com/p?id=7", null), scans);
    }
}
