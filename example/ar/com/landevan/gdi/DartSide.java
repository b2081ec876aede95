/*
 * Stands in for the Dart side of the app's Flutter channels, so the Java side can be run and
 * watched without Flutter. run fixes the manufacturer, registers two receivers, builds
 * MainActivity to reach its engine's BinaryMessenger, subscribes to the event channel, then sends
 * each call from the calls property in turn. Replies and events print to standard output, and
 * toJava turns each call's JSON text into the maps and lists that the method channel carries.
 */
package ar.com.landevan.gdi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.scanservice.ScanServiceReceiver;
import com.mdm.location.LocationReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start: launches MainActivity under Robolectric for the manufacturer in -Dmaker and plays the
 * Dart side. It listens on the event channel, sends the method calls in -Dcalls ("name JSON|name
 * JSON|..."), and prints every reply and event. Not a test; run it through the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DartSide {

    @Test
    public void run() throws Exception {
        // Set before the activity is built so that its setup already sees it; with no -Dmaker the
        // value is "other".
        ShadowBuild.setManufacturer(System.getProperty("maker", "other"));
        LocationReceiver.register(RuntimeEnvironment.getApplication());
        ScanServiceReceiver.register(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        messenger.listen("ar.com.landevan.gdi.channel.event", null, new EventChannel.EventSink() {
            public void success(Object event) { System.out.println("event: " + event); }
            public void error(String code, String message, Object details) { System.out.println("event error: " + code + " " + message + " " + details); }
            public void endOfStream() { System.out.println("event: end of stream"); }
        });
        // split takes a regex, hence the escaped bar; an absent property gives one empty entry,
        // which the empty check skips, so nothing is sent.
        for (String call : System.getProperty("calls", "").split("\\|")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            // The first space separates the method from its JSON: "scan {"t":5}" sends scan with
            // {t=5}, and a bare "stop" sends stop with null arguments. JSON that is not an object
            // throws and ends run.
            int space = call.indexOf(' ');
            final String method = space < 0 ? call : call.substring(0, space);
            Object arguments = space < 0 ? null : toJava(new JSONObject(call.substring(space + 1)));
            System.out.println("call: " + method + " " + (arguments == null ? "" : arguments));
            messenger.invokeMethod("ar.com.landevan.gdi.channel.method", method, arguments, new MethodChannel.Result() {
                public void success(Object result) { System.out.println("reply " + method + ": " + result); }
                public void error(String code, String message, Object details) { System.out.println("reply " + method + ": error " + code + " " + message + " " + details); }
                public void notImplemented() { System.out.println("reply " + method + ": not implemented"); }
            });
            // Advancing the simulated main-looper clock by 15 seconds runs work posted or delayed
            // within that span, so a call's reply and events print before the next call goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
    }

    /**
     * Recursive: {"a":[1,null]} becomes a HashMap {a=[1, null]}, and strings, numbers and booleans
     * pass through unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
