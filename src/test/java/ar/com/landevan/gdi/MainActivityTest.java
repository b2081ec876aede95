/*
 * Starts MainActivity under Robolectric with a chosen manufacturer and talks to it over its
 * Flutter channels as the Dart side would, through the engine's BinaryMessenger. call() sends a
 * method call and idles the main looper so broadcasts and replies get delivered, collecting each
 * reply as a "method result" string in replies. listen() subscribes to the event channel, whose
 * events land in a list. Device inputs come from system properties that tearDown clears after each
 * test, and every test starts with a new ServiceManager.
 */
package ar.com.landevan.gdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.scanservice.ScanServiceReceiver;
import com.mdm.location.LocationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.ServiceManager;
import app.device.ServiceManagerTest;
import app.device.ScanJsBridgeTest;
import app.printer.ReceiptPrinterTest;
import app.model.PosCapabilities;
import errors.ServiceException;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();

    @Before
    public void freshServiceManager() throws Exception {
        // The ServiceManager singleton would otherwise keep an init from an earlier test, and
        // otherMakersStartWithoutDeviceInit needs it uninitialised.
        ServiceManagerTest.fresh();
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"scan.token", "scan.image", "print.out", "gps.latitude", "gps.lontitude", "gps.Country",
                "gps.Province", "gps.city", "gps.Street", "gps.addr"}) {
            System.clearProperty(key);
        }
    }

    private ActivityController<MainActivity> start(String maker) {
        // The manufacturer is set before setup because the activity picks its device code when it
        // is created.
        ShadowBuild.setManufacturer(maker);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void basewinStartInitialisesTheDevice() throws Exception {
        // A capk.txt in the device folder must be found copied into the app's EmvParam folder once
        // the activity has started.
        File deviceParams = new File(Environment.getExternalStorageDirectory(), "EmvParam");
        deviceParams.mkdirs();
        Files.write(new File(deviceParams, "capk.txt").toPath(), "9F0605A000000333".getBytes());
        start("BASEWIN");
        assertNotNull(ServiceManager.getInstence().getPrinter());
        assertNotNull(ServiceManager.getInstence().getPboc());
        assertTrue(new File(PosCapabilities.getInstance().getAppPath(), "EmvParam/capk.txt").isFile());
    }

    @Test
    public void otherMakersStartWithoutDeviceInit() {
        for (String maker : new String[]{"CASTLES", "other"}) {
            // For these makers the engine still starts, but the ServiceManager stays
            // uninitialised, so its getters throw ServiceException.
            assertNotNull(start(maker).get().getFlutterEngine());
            try {
                ServiceManager.getInstence().getPrinter();
                fail(maker);
            } catch (ServiceException expected) {
            }
        }
    }

    @Test
    public void stopSendsScanButtonUp() {
        // Stopping the activity must leave the scan button-up broadcast as the last one sent.
        start("other").stop();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.android.scanservice.scan.button.up", sent.get(sent.size() - 1).getAction());
    }

    private static final String EVENTS = "ar.com.landevan.gdi.channel.event";

    /** Starts MainActivity for the maker with the Dart side listening on the event channel. */
    private BinaryMessenger dart(String maker) {
        BinaryMessenger messenger = start(maker).get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        listen(messenger, events);
        return messenger;
    }

    /** Listens on the event channel as the Dart side does; the events land in the list. */
    private static void listen(BinaryMessenger messenger, List<Object> into) {
        messenger.listen(EVENTS, null, new EventChannel.EventSink() {
            public void success(Object event) { into.add(event); }
            public void error(String code, String message, Object details) { into.add("error " + code); }
            public void endOfStream() { into.add("end"); }
        });
    }

    /** Calls a method as the Dart side does and lets the device answer; the replies so far. */
    private List<String> call(BinaryMessenger messenger, String method, Object arguments) {
        // The replies list grows across calls within one test, so later assertions see the whole
        // exchange in order.
        messenger.invokeMethod("ar.com.landevan.gdi.channel.method", method, arguments, new MethodChannel.Result() {
            public void success(Object result) { replies.add(method + " " + result); }
            public void error(String code, String message, Object details) { replies.add(method + " error " + code + " " + message + " " + details); }
            public void notImplemented() { replies.add(method + " not implemented"); }
        });
        // Advances the main looper's clock by one second, running broadcasts and any tasks posted
        // or delayed up to then before the replies are returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return replies;
    }

    private long sent(String action) {
        // Counts every broadcast with the action sent since the test began.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals(action)).count();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void scannerCallsBroadcastAndTheCodeArrivesAsAnEvent() {
        // The token and the scan image come from system properties; the image's code arrives as
        // the GDI-12345 events checked below.
        System.setProperty("scan.token", "tok-9");
        System.setProperty("scan.image", ScanJsBridgeTest.QR);
        // Registered before the activity starts, so the broadcasts it sends have a receiver that
        // answers.
        ScanServiceReceiver.register(app);
        BinaryMessenger messenger = dart("BASEWIN");

        call(messenger, "getToken", null);
        // The first broadcast, sent for the token request, carries the app's package name.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().get(0).getStringExtra("package_name"));
        assertTrue(logged("STRING_TOKEN:tok-9"));
        call(messenger, "openScan", null);
        assertEquals(List.of("GDI-12345"), events);

        // on presses the button down and scans; off lets it up
        call(messenger, "scanOnOff", null);
        call(messenger, "scanOnOff", null);
        // Two calls give one button-down and one button-up broadcast, and only the down press
        // scans, adding the second code event.
        assertEquals(1, sent("com.android.scanservice.scan.button.down"));
        assertEquals(1, sent("com.android.scanservice.scan.button.up"));
        assertEquals(List.of("GDI-12345", "GDI-12345"), events);
        // An unknown method name answers not implemented, after four earlier replies that were all
        // true.
        assertEquals(List.of("getToken true", "openScan true", "scanOnOff true", "scanOnOff true"), call(messenger, "other", null).subList(0, 4));
        assertEquals("other not implemented", replies.get(4));
    }

    @Test
    public void eventsEndAtCancelAndGoToTheLatestListenerOnly() {
        System.setProperty("scan.image", ScanJsBridgeTest.QR);
        ScanServiceReceiver.register(app);
        BinaryMessenger messenger = dart("BASEWIN");
        // After cancel there is no listener, and the scan result is dropped rather than kept: the
        // next listener gets only the next scan's code.
        messenger.cancel(EVENTS, null);
        call(messenger, "openScan", null);
        assertEquals(List.of(), events);

        List<Object> first = new ArrayList<>();
        listen(messenger, first);
        listen(messenger, events);
        call(messenger, "openScan", null);
        // Only the latest listen gets events, because a new listen ends the earlier sink; the
        // explicit cancel and that replacement account for the two onCancel logs.
        assertEquals(List.of(), first);
        assertEquals(List.of("GDI-12345"), events);
        assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("onCancel: ")).count());
    }

    @Test
    public void gpsCoordinatesAnswerTheFixOrTheZeroMap() {
        String[] fix = {"latitude", "-34.6037", "lontitude", "-58.3816", "Country", "AR", "Province", "BA", "city", "CABA",
                "Street", "Corrientes", "addr", "ARBACorrientes1234"};
        // Each key and value pair becomes a gps.<key> system property.
        for (int i = 0; i < fix.length; i += 2) {
            System.setProperty("gps." + fix[i], fix[i + 1]);
        }
        LocationReceiver.register(app);
        BinaryMessenger messenger = dart("BASEWIN");
        call(messenger, "gpsCoordinates", null);
        // Changing only the latitude makes the second reply the map of empty strings and zero
        // coordinates rather than a fix.
        System.setProperty("gps.latitude", "0.25");
        call(messenger, "gpsCoordinates", null);

        assertEquals(List.of("gpsCoordinates {address=ARBACorrientes1234, city=CABA, streetNumber=1234, street=Corrientes, "
                        + "latitude=-34.6037, longitude=-58.3816}",
                "gpsCoordinates {address=, city=, streetNumber=, street=, latitude=0.0, longitude=0.0}"),
                replies);
    }

    /** Starting a service answers null, as on a device, when no installed app offers it. */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceServices extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            // Returns null when the package manager resolves no service for the intent, and
            // otherwise starts it as usual.
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null ? null : super.startService(service);
        }
    }

    @Test
    @Config(shadows = DeviceServices.class)
    public void gpsCoordinatesWithoutTheGpsServiceAnswerAnError() {
        // With no GPS service installed the only reply is the error, code -1, with its message
        // text.
        assertEquals(List.of("gpsCoordinates error -1 Error GPS Please ensure that the GPS service apk exists in the system!"),
                call(dart("BASEWIN"), "gpsCoordinates", null));
    }

    /**
     * The map is passed as the call's arguments; a null subtitulo is sent on as it is.
     */
    private static Map<String, Object> receipt(String subtitulo) {
        Map<String, Object> args = new HashMap<>();
        args.put("titulo", "GDI");
        args.put("subtitulo", subtitulo);
        args.put("datos", Arrays.asList("Item 1   10.00", "Total    10.00"));
        args.put("urlQr", "https://example.com/q");
        args.put("leyendaQr", "Gracias");
        return args;
    }

    @Test
    public void printReceiptPrintsOnTheMakersPrinter() throws Exception {
        File out = tmp.newFolder();
        System.setProperty("print.out", out.getPath());
        // This maker leaves a single page file, the QR, which decodes to the URL sent.
        call(dart("BASEWIN"), "printReceipt", receipt("Ticket"));
        assertEquals("Impresi\u00f3n finalizada", ShadowToast.getTextOfLatestToast());
        assertEquals(1, out.list().length);
        assertEquals("https://example.com/q", ReceiptPrinterTest.decode(ReceiptPrinterTest.pages(out).get(0)));

        call(dart("CASTLES"), "printReceipt", receipt("Ticket"));
        // The second maker prints through its own path, adding four page files, while the third
        // prints nothing yet still answers true.
        assertEquals(5, out.list().length);
        call(dart("other"), "printReceipt", receipt("Ticket"));
        assertEquals(5, out.list().length);
        assertEquals(List.of("printReceipt true", "printReceipt true", "printReceipt true"), replies);
    }

    @Test
    public void failingPrintRepliesOnlyWithTheError() {
        // a receipt without subtitle has a null text line, which the printer bridge refuses
        assertEquals(List.of("printReceipt error -1 Error impresi\u00f3n print text must not be null"),
                call(dart("BASEWIN"), "printReceipt", receipt(null)));
    }
}
