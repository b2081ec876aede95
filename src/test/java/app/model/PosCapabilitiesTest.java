/*
 * Runs the PosCapabilities probe on the test application with the pos.sp.count system property
 * set, then checks the SP count, flags and app path it leaves on the singleton.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.util.SystemPropertyUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosCapabilitiesTest {

    @After
    public void clearSpCount() {
        // System properties outlast a test in the same JVM, so the count is removed to keep later
        // tests from seeing two SPs.
        System.clearProperty("pos.sp.count");
    }

    /** The device here has the service manager with two SPs and no overseas kernel library. */
    @Test
    public void probeSetsTheFlagsItFindsAndTheAppPath() {
        System.setProperty("pos.sp.count", "2");
        Context context = RuntimeEnvironment.getApplication();
        PosCapabilities caps = PosCapabilities.getInstance();
        caps.probeCapabilities(context);

        assertEquals(2, caps.spCount);
        assertTrue(caps.getSpNumApiExist());
        assertFalse(caps.getOverseaCardsSupported());
        // The app path is the app's external files folder, the one the EMV tests find EmvParam
        // under.
        assertEquals(context.getExternalFilesDir("").getPath(), caps.getAppPath());
        assertEquals("2.0.37.20230106", SystemPropertyUtil.getProperty("sys.pos.main_sdk_version", null));
    }
}
