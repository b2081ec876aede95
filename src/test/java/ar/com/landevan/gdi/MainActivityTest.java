package ar.com.landevan.gdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.List;

import app.device.ServiceManager;
import app.model.PosCapabilities;
import errors.ServiceException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshServiceManager() throws Exception {
        Field instance = ServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ActivityController<MainActivity> start(String maker) {
        ShadowBuild.setManufacturer(maker);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void basewinStartInitialisesTheDevice() throws Exception {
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
        start("other").stop();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.android.scanservice.scan.button.up", sent.get(sent.size() - 1).getAction());
    }
}
