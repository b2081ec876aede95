/*
 * Feeds a JSON "spos" job with text, a barcode and a QR code through PrintBuilder into the
 * PrintManager queue. It starts the print with a PrintManagerTest.Job and reads the single page
 * written under the "print.out" folder. The bottom 232 rows of that page are decoded as the QR
 * code and the 90 rows above them as the barcode.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.printer.ReceiptPrinterTest;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PrintBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Cleared after each test so that later tests do not write pages into this deleted folder.
        System.clearProperty("print.out");
    }

    @Test
    public void sposJobQueuesTextAndCodesIntoPrintManager() throws Exception {
        File out = tmp.newFolder();
        System.setProperty("print.out", out.getPath());
        String json = "{\"spos\":["
                + "{\"content-type\":\"txt\",\"content\":\"TOTAL 10.00\",\"size\":3,\"position\":\"center\",\"bold\":1},"
                + "{\"content-type\":\"one-dimension\",\"content\":\"12345678\",\"size\":3,\"height\":2,\"position\":\"left\"},"
                + "{\"content-type\":\"two-dimension\",\"content\":\"QR-DATA\",\"size\":4,\"position\":\"right\"}]}";

        // buildAll only queues the blocks; nothing prints until startPrint is called.
        new PrintBuilder(json, null).buildAll(new PrintParams(1, 0, 10));
        PrintManagerTest.Job job = new PrintManagerTest.Job();
        PrintManager.getInstance().startPrint(job);
        assertEquals("start finish", job.await());

        List<Bitmap> pages = ReceiptPrinterTest.pages(out);
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        // 36-dot bold text, a 384x90 CODE 128 code and a 232-dot QR code, one under the other
        assertTrue("height " + page.getHeight(), page.getHeight() >= 32 + 90 + 232);
        // The QR code is the last block, so it occupies the bottom 232 rows, and the barcode lies
        // in the 90 rows just above them.
        int qrTop = page.getHeight() - 232;
        assertEquals("QR-DATA", ReceiptPrinterTest.decode(Bitmap.createBitmap(page, 0, qrTop, 384, 232)));
        assertEquals("12345678", ReceiptPrinterTest.decode(Bitmap.createBitmap(page, 0, qrTop - 90, 384, 90)));
    }
}
