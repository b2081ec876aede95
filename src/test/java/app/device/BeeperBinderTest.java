/*
 * Checks the beeper: the test expects beep's first argument to become the accessory's beep
 * duration and its second the frequency. A negative third argument is expected to throw
 * IllegalArgumentException before any beep.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pos.sdk.accessory.PosAccessoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeeperBinderTest {

    @Test
    public void beepHandsFrequencyThenTime() throws Exception {
        ServiceManagerTest.started().getBeeper().beep(500, 1500, 1);
        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        assertTrue(accessory.isBeepOn());
        assertEquals(1500, accessory.getBeepFrequency());
        assertEquals(500, accessory.getBeepDuration());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeValueIsRefused() {
        ServiceManagerTest.started().getBeeper().beep(100, 1500, -1);
    }
}
