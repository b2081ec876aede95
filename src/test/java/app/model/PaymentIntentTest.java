/*
 * Checks how PaymentIntent reads the amount, other amount, timeout and device-choice extras of its
 * Intent, and which defaults it uses when they are missing.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentIntentTest {

    @Test
    public void readsTheStartOfTransferExtras() {
        // amount is put as an int and read as a long, and otheramount is a long above the int
        // range, so it must be read as a long; use_device is a bit mask, and 9 (1 | 8) must give
        // IC and contactless only.
        Intent intent = new Intent()
                .putExtra("amount", 1500)
                .putExtra("otheramount", 5000000000L)
                .putExtra("timeout", 30)
                .putExtra("use_device", 1 | 8);
        PaymentIntent payment = new PaymentIntent(intent);

        assertEquals(1500L, payment.getAmount());
        assertEquals(5000000000L, payment.getOtherAmount());
        assertEquals(30, payment.getTimeout());
        assertTrue(payment.isUseIcc());
        assertTrue(payment.isUseNfc());
        assertFalse(payment.isUseMagnetic());
        assertFalse(payment.isUseManual());
    }

    /** Without extras: 60 s, IC, magnetic stripe and manual entry but no contactless. */
    @Test
    public void missingExtrasGiveTheDefaults() {
        PaymentIntent payment = new PaymentIntent();
        assertEquals(0L, payment.getAmount());
        assertEquals(60, payment.getTimeout());
        assertTrue(payment.isUseIcc() && payment.isUseMagnetic() && payment.isUseManual());
        assertFalse(payment.isUseNfc());
    }
}
