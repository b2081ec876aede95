/*
 * Checks the LED controller against the state that the default accessory manager records. The
 * accepted indexes are the single bits 0x10, 0x20, 0x40 and 0x80, and each can be switched on,
 * switched off or set flashing. Anything else is refused. Each assertion masks the device's
 * on-mask with one bit, so the state of the other LEDs does not matter.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pos.sdk.accessory.PosAccessoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedControllerTest {

    private final LedController leds = ServiceManagerTest.started().getLed();
    private final PosAccessoryManager device = PosAccessoryManager.getDefault();

    @Test
    public void eachLedTurnsOnOffAndFlashes() {
        for (int led : new int[]{0x10, 0x20, 0x80, 0x40}) {
            assertTrue(leds.enableLedIndex(led, true));
            assertEquals(led, device.getLedsOn() & led);
            assertTrue(leds.enableLedIndex(led, false));
            assertEquals(0, device.getLedsOn() & led);
            assertTrue(leds.enableLedIndex(led, 300, 700));
            assertArrayEquals(new int[]{300, 700}, device.getLedFlash(led));
            // Switching an LED off also clears its flash timing, so getLedFlash returns null
            // afterwards.
            leds.enableLedIndex(led, false);
            assertNull(device.getLedFlash(led));
        }
    }

    @Test
    public void otherIndexesAreRefused() {
        int before = device.getLedsOn();
        // 0 and 0x08 are not accepted bits, and 0x30 and 0xF0 combine several, so both overloads
        // must throw IllegalArgumentException.
        for (int bad : new int[]{0, 0x08, 0x30, 0xF0}) {
            try {
                leds.enableLedIndex(bad, true);
                fail("index " + bad);
            } catch (IllegalArgumentException expected) {
            }
            try {
                leds.enableLedIndex(bad, 100, 100);
                fail("index " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The on-mask is unchanged, so a refused index touches no LED.
        assertEquals(before, device.getLedsOn());
    }
}
