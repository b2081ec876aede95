/*
 * Checks DeviceInfoBridge, with version values fed through system properties named pos.version
 * plus a type number. The tests expect type 1 for both SP version getters, 3 for the system
 * version, 7 for the serial number and 8 for the KSN. The SDK version is expected to be fixed text
 * and the vendor name to be Build.MANUFACTURER.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoBridgeTest {

    private final DeviceInfoBridge bridge = ServiceManagerTest.started().getDeviceinfo();

    @After
    public void tearDown() {
        // Clears the four properties so that later tests in the same JVM don't see them.
        for (int type : new int[]{1, 3, 7, 8}) {
            System.clearProperty("pos.version." + type);
        }
    }

    @Test
    public void versionsAndSerialsComeFromTheDevice() {
        System.setProperty("pos.version.1", "SP-V1.05");
        System.setProperty("pos.version.3", "AP-2.1");
        System.setProperty("pos.version.7", "P8000-00123");
        System.setProperty("pos.version.8", "FFFF9876543210E00001");

        assertEquals("SP-V1.05", bridge.getSpVersion());
        assertEquals("SP-V1.05", bridge.getSystemSpVersion());
        assertEquals("AP-2.1", bridge.getSystemVersion());
        assertEquals("P8000-00123", bridge.getSN());
        assertEquals("FFFF9876543210E00001", bridge.getKSN());
        assertEquals("2.0.37.20230106", bridge.getSDKVersion());
        assertEquals(Build.MANUFACTURER, bridge.getVName());
    }

    @Test
    public void spTimeIsSetAndReadBack() {
        byte[] time = {0x20, 0x24, 0x02, 0x29, 0x23, 0x58, 0x05};
        // The seven bytes written here are read back through getSpTime.
        bridge.setSpTime(time);
        // The clock runs on: compare up to the minute.
        assertArrayEquals(Arrays.copyOf(time, 6), Arrays.copyOf(bridge.getSpTime(), 6));
    }
}
