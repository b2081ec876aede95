/*
 * Checks how PrintCallback turns print events into toasts under Robolectric. onFinish and the
 * paper-out, overheat and generic error codes each show a Spanish message, while onStart and code
 * -40006 show none.
 */
package ar.com.landevan.gdi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintCallbackTest {

    private final PrintCallback callback = new PrintCallback(RuntimeEnvironment.getApplication());

    @Test
    public void finishAndThePrinterErrorsShowTheirToasts() {
        callback.onFinish();
        assertEquals("Impresi\u00f3n finalizada", ShadowToast.getTextOfLatestToast());
        callback.onError(-40002, "Printer needs paper");
        assertEquals("Impresora sin papel", ShadowToast.getTextOfLatestToast());
        callback.onError(-40003, "The printer is overheating");
        assertEquals("Sobrecalentamiento de la impresora", ShadowToast.getTextOfLatestToast());
        callback.onError(-40005, "Other errors");
        assertEquals("Error en el proceso de impresi\u00f3n", ShadowToast.getTextOfLatestToast());

        callback.onStart();
        callback.onError(-40006, null);            // battery: no toast
        // The four toasts come from onFinish and the first three errors, so onStart and -40006
        // must add nothing to the count.
        assertEquals(4, ShadowToast.shownToastCount());
    }
}
