/*
 * Runs jobs through the PrintManager singleton end to end. A text block and a bitmap block are
 * queued, startPrint runs them, and the Job callback records the outcome. Pages are read from the
 * folder named by "print.out". The properties print.paper, print.overheat and print.sp.error force
 * the failure paths, and tearDown clears them so they cannot leak into the next test.
 */
package print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import callback.PrintCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.printer.ReceiptPrinterTest;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PrintManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;

    /** Records the job's outcome: "start", then "finish" or the error code. */
    public static class Job implements PrintCallback {
        /**
         * Appended as callbacks arrive. Error codes are written as numbers, giving strings such as
         * "start -40005".
         */
        final StringBuilder events = new StringBuilder();
        final CountDownLatch done = new CountDownLatch(1);

        public void onStart() {
            events.append("start ");
        }

        public void onFinish() {
            events.append("finish");
            done.countDown();
        }

        public void onError(int code, String message) {
            events.append(code);
            done.countDown();
        }

        /** Waits for the end, running what the job posted to the main looper meanwhile. */
        public String await() throws InterruptedException {
            // Waits at most 200 × 50 ms, about ten seconds, and drains the main looper between
            // waits so that posted callbacks can run.
            for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A job that never ends fails here instead of returning partial events.
            assertTrue("job ended", done.getCount() == 0);
            return events.toString();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a new folder, so page counts cover only that test's jobs.
        out = tmp.newFolder();
        System.setProperty("print.out", out.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("print.out");
        System.clearProperty("print.paper");
        System.clearProperty("print.overheat");
        System.clearProperty("print.sp.error");
    }

    private static String print() throws InterruptedException {
        PrintManager pm = PrintManager.getInstance();
        // The manager is a singleton shared by every test, so blocks queued by an earlier job are
        // dropped first.
        pm.reset();
        pm.printText("HOLA", new PrintParams(1, 0, 10));
        Bitmap square = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        pm.printBitmap(square, new PrintParams(1, 1, 10));
        Job job = new Job();
        pm.startPrint(job);
        String events = job.await();
        // after an error the buffer thread goes on converting; the next job must not start before
        // it has queued its end
        while (PrintQueue.getInstance().next().getStatus() != 2) {
        }
        return events;
    }

    @Test
    public void textAndBitmapRowsArePrintedAndAcknowledged() throws Exception {
        assertEquals("start finish", print());

        // the SP drew one page from the frames' rows: the text, then 300 rows of the centred square
        // (more than one frame holds, 127 lines at most)
        List<Bitmap> pages = ReceiptPrinterTest.pages(out);
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        assertEquals(384, page.getWidth());
        // The square fills the bottom 300 rows, so every row above it belongs to the text.
        int text = page.getHeight() - 300;
        assertTrue("text rows " + text, text >= 24);
        // Column 192 is the middle of the 384-dot width and lies inside the 100-wide centred
        // square (columns 142 to 241); column 100 lies outside it.
        assertEquals(Color.BLACK, page.getPixel(192, text + 150));
        assertEquals(Color.WHITE, page.getPixel(100, text + 150));
        assertEquals(Color.BLACK, page.getPixel(192, page.getHeight() - 1));
    }

    @Test
    public void anSpErrorEndsTheJobOnceWithAnError() throws Exception {
        System.setProperty("print.sp.error", "3");
        assertEquals("start -40005", print());
        PrintManager pm = PrintManager.getInstance();
        pm.reset();
        // With the error still forced, a job whose only block is also its last must still end
        // exactly once.
        pm.printText("HOLA", new PrintParams(1, 0, 10));   // a single block, the job's last
        Job job = new Job();
        pm.startPrint(job);
        assertEquals("start -40005", job.await());
        // 1200 ms is longer than the 500 ms fallback, so a second ending would show up in the
        // events by the next line.
        Thread.sleep(1200);                                 // the fallback finish waits 500 ms
        assertEquals("start -40005", job.events.toString());
    }

    @Test
    public void paperOutAndOverheatEndTheJobWithTheirCodes() throws Exception {
        System.setProperty("print.paper", "false");
        assertEquals("start -40002", print());
        System.clearProperty("print.paper");
        System.setProperty("print.overheat", "true");
        assertEquals("start -40003", print());
        // Neither the paper-out job nor the overheat job leaves a page in the output folder.
        assertEquals(0, out.list().length);
    }
}
