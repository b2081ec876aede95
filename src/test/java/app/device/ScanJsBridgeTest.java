/*
 * Checks the two routes of the scan bridge. After initForScanService, and with a scan service
 * receiver registered, starts are answered by broadcast from the image named by scan.image.
 * Without the service, each start opens a camera screen that decodes preview frames. Answers land
 * in a shared Calls list as text, such as result GDI-12345, or finish with a code and a message.
 * The camera tests build a luminance frame from the QR picture, read the screen's private camera
 * by reflection, and poll the list while idling the main looper, because answers can arrive later.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.android.scanservice.ScanServiceReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.callback.ResultCallback;
import app.scan.BarcodeScanActivity;
import app.zbar.capture.ZbarCaptureActivity;
import barcode.QrCodeEncoder;
import ar.com.landevan.gdi.R;
import camera.CameraManager2;

/**
 * Native graphics mode gives the decoded QR picture real pixels for frame to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScanJsBridgeTest {

    /** A QR code of "GDI-12345", 200 x 200. */
    public static final String QR = ScanJsBridgeTest.class.getResource("/scan/qr.png").getPath();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BarcodeResultReceiverTest.Calls calls = new BarcodeResultReceiverTest.Calls();
    private final ResultCallback callback = calls;
    private ScanJsBridge scan;

    @Before
    public void setUp() throws Exception {
        scan = ServiceManagerTest.started().getScan();
    }

    @After
    public void tearDown() {
        // Cleared so that a test which set scan.image leaves the next test with no image in sight.
        System.clearProperty("scan.image");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanServiceAnswersEachStart() throws Exception {
        scan.initForScanService();
        ScanServiceReceiver.register(app);
        System.setProperty("scan.image", QR);

        scan.startScan(3000, callback);
        idle(0);
        scan.startTargetScan(1, 3000, callback);
        idle(0);
        scan.startScanUninterrupt(3000, callback);
        idle(0);
        // A stopScan between two starts still lets the next start be answered.
        scan.stopScan();
        scan.startTargetScanUninterrupt(2, 3000, callback);
        idle(0);
        assertEquals(List.of("result GDI-12345", "result GDI-12345", "result GDI-12345", "result GDI-12345"), calls);

        // nothing in sight: the service answers timeout; a stopped scan answers nothing
        System.clearProperty("scan.image");
        scan.stopScan();
        // With no image, a 500 ms start is answered with a timeout once 600 ms of looper time has
        // passed.
        scan.startScan(500, callback);
        idle(600);
        scan.startScanUninterrupt(500, callback);
        // A start that is stopped before its timeout adds no answer, so the list stays at five
        // entries.
        scan.stopScan();
        idle(600);
        assertEquals("finish 1 timeout", calls.get(4));
        assertEquals(5, calls.size());
    }

    @Test
    public void aNewStartReplacesTheReceiverOfTheLastOne() throws Exception {
        scan.initForScanService();
        ScanServiceReceiver.register(app);
        System.setProperty("scan.image", QR);
        BarcodeResultReceiverTest.Calls first = new BarcodeResultReceiverTest.Calls();
        // The second start takes over: the first callback hears nothing, and only the second gets
        // the result.
        scan.startScanUninterrupt(3000, first);
        scan.startScan(3000, callback);
        idle(0);
        assertEquals(List.of(), first);
        assertEquals(List.of("result GDI-12345"), calls);
    }

    /** Opens the screen that the start asked for. */
    private <T extends android.app.Activity> T opened(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the activity from the very intent the bridge started, so its extras reach the
        // screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void withoutTheServiceTheScanScreenDecodesTimesOutOrIsLeft() throws Exception {
        scan.startScan(0, callback);
        // With timeout 0 the screen is still open when the frame arrives, and it decodes the
        // frame.
        showFrame(camera(opened(BarcodeScanActivity.class)), QR_IMAGE, 1);
        assertEquals(List.of("result GDI-12345"), calls);

        scan.startTargetScan(1, 2000, callback);
        BarcodeScanActivity screen = opened(BarcodeScanActivity.class);
        // After 2000 ms of looper time the screen finishes and answers finish code 1.
        idle(2000);
        assertTrue(screen.isFinishing());
        scan.startScanUninterrupt(0, callback);
        // Back leaves the screen, which answers finish code 9.
        opened(BarcodeScanActivity.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertEquals(List.of("result GDI-12345", "finish 1 超时", "finish 9 用户取消"), calls);
    }

    /** The camera of a scan screen, its surface created. */
    private static Camera camera(BarcodeScanActivity screen) throws Exception {
        // The surface callback is called by hand, so the camera manager opens its camera before
        // the field is read.
        screen.surfaceCreated(((SurfaceView) screen.findViewById(R.id.capture_preview)).getHolder());
        // The camera is a private field of CameraManager2, so it is read by reflection.
        Field camera = CameraManager2.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(screen.getCameraManager());
    }

    /** Hands the camera a frame of the code and waits until the callback has heard calls answers. */
    private void showFrame(Camera camera, Bitmap code, int answers) throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(code));
        // Sleeps 20 ms and runs the main looper, up to 100 times or about two seconds, until the
        // list holds the expected number of answers. If they never come it returns quietly and
        // leaves the assert to fail.
        for (int i = 0; i < 100 && calls.size() < answers; i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    private static final Bitmap QR_IMAGE = BitmapFactory.decodeFile(QR);

    /**
     * A 640 x 480 camera frame (landscape luminance) that shows the code (at most 200 x 200)
     * upright in the middle of the portrait screen.
     */
    private static byte[] frame(Bitmap qr) {
        // One luminance byte per pixel, all white to start.
        byte[] data = new byte[640 * 480];
        java.util.Arrays.fill(data, (byte) 255);
        for (int r = 0; r < qr.getHeight(); r++) {
            for (int c = 0; c < qr.getWidth(); c++) {
                // upright column c, row r is frame x = r, y = 479 - c
                int x = 186 + r;
                // Row r lands at x 186 to 385, and column c at y 339 down to 140, turning the
                // landscape frame into an upright code on the portrait screen.
                int y = 479 - (140 + c);
                // Each pixel is thresholded to pure black or white at red 128.
                data[x + y * 640] = (byte) (Color.red(qr.getPixel(c, r)) < 128 ? 0 : 255);
            }
        }
        return data;
    }

    @Test
    public void continuousCameraScanHandsOnEveryCode() throws Exception {
        scan.startScanUninterrupt(0, callback);
        Camera camera = camera(opened(BarcodeScanActivity.class));
        showFrame(camera, QR_IMAGE, 1);
        // A second frame with another code is also passed on, so the uninterrupted screen keeps
        // decoding after its first result.
        showFrame(camera, QrCodeEncoder.createBarcode("GDI-678", 200, 100), 2);
        assertEquals(List.of("result GDI-12345", "result GDI-678"), calls);
    }

    @Test
    public void zbarScreenHandsTheCodeOn() throws Exception {
        scan.startScanZbar(0, callback);
        ZbarCaptureActivity screen = opened(ZbarCaptureActivity.class);
        showFrame(camera(screen), QR_IMAGE, 1);
        assertEquals(List.of("result GDI-12345"), calls);
        // The zbar screen finishes after its single result.
        assertTrue(screen.isFinishing());
    }

    private static Camera camera(ZbarCaptureActivity screen) throws Exception {
        // Read straight from the screen's private mCamera field.
        Field camera = ZbarCaptureActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(screen);
    }

    @Test
    public void zbarScreenScansAgainAfterAPause() throws Exception {
        scan.startScanZbar(0, callback);
        ActivityController<ZbarCaptureActivity> screen =
                Robolectric.buildActivity(ZbarCaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The camera is read after the pause and resume, so the checks use the camera that the
        // resumed screen holds.
        screen.pause().resume();
        Camera camera = camera(screen.get());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // A successful focus does not start a new focus at once; after 1000 ms of looper time the
        // screen asks for focus again.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        idle(1000);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        showFrame(camera, QR_IMAGE, 1);
        assertEquals(List.of("result GDI-12345"), calls);
    }

    /** Camera.open as on a device: null when the device has no camera. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Null when no cameras are registered, otherwise whatever the ShadowCamera open gives.
            return Camera.getNumberOfCameras() == 0 ? null : ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void zbarScreenWithoutACameraEndsTheScan() throws Exception {
        scan.startScanZbar(0, callback);
        assertTrue(opened(ZbarCaptureActivity.class).isFinishing());
        idle(0);
        // The screen ends at once and answers finish code 1 with an empty message.
        assertEquals(List.of("finish 1 "), calls);
    }

    @Test
    public void zbarStartThroughTheServiceWaitsItsTimeout() throws Exception {
        scan.initForScanService();
        ScanServiceReceiver.register(app);
        scan.startScanZbar(5000, callback);
        // Through the service the zbar start waits its whole 5000 ms: nothing at 4000 ms, and a
        // timeout at 5000 ms.
        idle(4000);
        assertEquals(List.of(), calls);
        idle(1000);
        assertEquals(List.of("finish 1 timeout"), calls);
    }

    @Test
    public void stopScanClosesTheCameraScreens() throws Exception {
        scan.startScan(0, callback);
        BarcodeScanActivity screen = opened(BarcodeScanActivity.class);
        scan.startScanZbar(0, callback);
        ZbarCaptureActivity zbar = opened(ZbarCaptureActivity.class);
        // A single stopScan closes both camera screens.
        scan.stopScan();
        idle(0);
        assertTrue(screen.isFinishing());
        assertTrue(zbar.isFinishing());
    }

    @Test
    public void negativeTimeoutIsRefused() throws Exception {
        try {
            scan.startScan(-1, callback);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The refused start opened no screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
