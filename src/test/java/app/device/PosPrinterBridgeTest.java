/*
 * Exercises the printer bridge end to end. Jobs are either queued line by line or described as
 * JSON cells, and each runs with a Job listener whose await returns the events it heard. The
 * rendered pages are read back from the folder named by the print.out property. onlyPage expects
 * exactly one page and then empties the folder, so each check sees a single job. The print.paper
 * property and the print-library flag of the capabilities singleton are shared state, and tearDown
 * resets both.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.List;

import app.model.PosCapabilities;
import app.printer.ReceiptPrinterTest;
import print.PrintManagerTest.Job;
import printmodel.ImagePrintData;
import printmodel.TextPrintData;

/**
 * Native graphics mode gives Bitmaps real pixels, which the pixel checks and the barcode decoding
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PosPrinterBridgeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private File out;
    private PosPrinterBridge printer;

    @Before
    public void setUp() throws Exception {
        out = tmp.newFolder();
        // Set before the printer is obtained, so pages land in this test's temporary folder.
        System.setProperty("print.out", out.getPath());
        printer = ServiceManagerTest.started().getPrinter();
    }

    @After
    public void tearDown() {
        System.clearProperty("print.out");
        System.clearProperty("print.paper");
        PosCapabilities.getInstance().setPrintLibExist(false);
    }

    private static TextPrintData text(String s, int size, int align) {
        TextPrintData line = new TextPrintData();
        line.setMode(0);
        line.setAlignment(align);
        line.setFontSize(size);
        line.setContent(s);
        return line;
    }

    private static ImagePrintData block(int width, int height, int align) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid black block makes its own pixels dark and leaves the paper beside it light.
        b.eraseColor(Color.BLACK);
        ImagePrintData line = new ImagePrintData();
        line.setMode(1);
        line.setAlignment(align);
        line.setBitmap(b);
        return line;
    }

    /** A queued job of a text line and a centred 96x200 block in the given typesetting type. */
    private String queuedJob(int type) throws Exception {
        printer.setPrintTypesettingType(type);
        // cleanCache drops lines left from an earlier job, so the page holds only these two.
        printer.cleanCache();
        printer.addPrintLine(text("TOTAL 10.00", 24, 0));
        printer.addPrintLine(block(96, 200, 1));
        Job job = new Job();
        printer.beginPrint(job);
        // await returns the job's events as one string, for example start finish, or start
        // followed by an error code.
        return job.await();
    }

    private Bitmap onlyPage() throws Exception {
        List<Bitmap> pages = ReceiptPrinterTest.pages(out);
        assertEquals(1, pages.size());
        // Deleting the files stops the next onlyPage call from counting this page again.
        for (File f : out.listFiles()) {
            f.delete();
        }
        return pages.get(0);
    }

    @Test
    public void queuedJobPrintsInEachTypesettingType() throws Exception {
        // With the print library flagged as present, all three typesetting types are tried;
        // tearDown clears the flag.
        PosCapabilities.getInstance().setPrintLibExist(true);
        for (int type = 0; type <= 2; type++) {
            assertEquals("type " + type, "start finish", queuedJob(type));
            assertEquals(type, printer.getPrintTypesettingType());
            Bitmap page = onlyPage();
            assertEquals(384, page.getWidth());
            // the block sits centred under the text
            int middle = page.getHeight() - 100;
            assertTrue("type " + type, Color.red(page.getPixel(192, middle)) < 128);
            assertTrue("type " + type, Color.red(page.getPixel(20, middle)) > 128);
            // At least 16 rows above the 200-row block show that the text line reached the page
            // too.
            assertTrue("type " + type + " text", page.getHeight() >= 200 + 16);
        }
    }

    @Test
    public void withoutPaperTheJobEndsWithPaperOut() throws Exception {
        System.setProperty("print.paper", "false");
        // With print.paper set to false, the paper query fails and a step feed returns -1.
        assertFalse(printer.queryIfHavePaper());
        assertEquals(-1, printer.PrintStepI(10));
        for (int type = 0; type <= 2; type += 2) {
            // Types 0 and 2 both end right after start with -40002, and no page is written.
            assertEquals("start -40002", queuedJob(type));
        }
        assertEquals(0, out.list().length);

        System.clearProperty("print.paper");
        assertTrue(printer.queryIfHavePaper());
        // Once the property is cleared, paper is back and every feed variant returns 0.
        printer.PrintStep(10);
        assertEquals(0, printer.PrintStepI(10));
        assertEquals(0, printer.PrintStepByBlackTag(10, 1));
        assertEquals(0, printer.PrintStepByBlackTagMax(10, 1, 100));
    }

    private static String cell(String type, String content, int size, String position) {
        // Builds one JSON cell from its content type, content, size and position, with fixed bold,
        // italic, height and offset.
        return "{\"content-type\":\"" + type + "\",\"content\":\"" + content + "\",\"size\":" + size + ",\"position\":\""
                + position + "\",\"bold\":0,\"italic\":0,\"height\":1,\"offset\":0}";
    }

    @Test
    public void jsonJobsPrintAndOnlyPrintFeeds() throws Exception {
        String json = "{\"spos\":[" + cell("txt", "HOLA", 2, "center") + "," + cell("one-dimension", "12345678", 3, "left")
                + "," + cell("two-dimension", "QR-7", 4, "right") + "]}";
        Job job = new Job();
        printer.print(json, null, job);
        assertEquals("start finish", job.await());
        Bitmap fed = onlyPage();
        job = new Job();
        printer.printNoFeed(json, null, job);
        assertEquals("start finish", job.await());
        Bitmap unfed = onlyPage();
        // print feeds paper below the content and printNoFeed does not, so the fed page is taller.
        assertTrue(fed.getHeight() > unfed.getHeight());
        // Without the feed, the size 4 QR code fills the bottom 232 rows and the barcode the 70
        // rows above it, so each crop holds one code to decode.
        int qrTop = unfed.getHeight() - 232;
        assertEquals("QR-7", ReceiptPrinterTest.decode(Bitmap.createBitmap(unfed, 0, qrTop, 384, 232)));
        assertEquals("12345678", ReceiptPrinterTest.decode(Bitmap.createBitmap(unfed, 0, qrTop - 70, 384, 70)));
    }

    @Test
    public void jsonCodesOfEverySizePrint() throws Exception {
        Job job = new Job();
        printer.printNoFeed("{\"spos\":[" + cell("two-dimension", "QR-5", 5, "left") + "]}", null, job);
        assertEquals("start finish", job.await());
        Bitmap page = onlyPage();
        // size 5 is 270 dots wide, drawn at 264
        assertEquals("QR-5", ReceiptPrinterTest.decode(Bitmap.createBitmap(page, 0, page.getHeight() - 264, 384, 264)));
    }

    @Test
    public void aJsonPictureWiderThanThePaperIsScaledToIt() throws Exception {
        Bitmap wide = Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLACK);
        Job job = new Job();
        printer.printNoFeed("{\"spos\":[" + cell("jpg", "", 0, "left") + "]}", new Bitmap[] {wide}, job);
        assertEquals("start finish", job.await());
        Bitmap page = onlyPage();
        // The 500-dot picture is scaled to the 384-dot paper: 100 × 384 / 500 = 76.8 gives 76
        // rows, and the right edge at x 383 is inked halfway down.
        assertEquals(76, page.getHeight());
        assertTrue(Color.red(page.getPixel(383, 38)) < 128);
    }

    @Test
    public void jsonCellsWithoutSizePositionOrTypeTakeTheDefaults() throws Exception {
        Job job = new Job();
        // The first cell has no size or position, and the second gives only content and height,
        // with no content type.
        printer.printNoFeed("{\"spos\":[{\"content-type\":\"txt\",\"content\":\"HOLA\"},{\"content\":\"x\",\"height\":2}]}", null, job);
        assertEquals("start finish", job.await());
        Bitmap page = onlyPage();
        assertTrue("height " + page.getHeight(), page.getHeight() >= 24);
        // Ink ending left of the 192 midline shows that the default position is left.
        assertTrue(rightmostInk(page) > 0 && rightmostInk(page) < 192);  // left, not centred
    }

    @Test
    public void malformedJsonJobsEndWithAnErrorAndLeaveNothingBehind() throws Exception {
        String good = "{\"spos\":[" + cell("txt", "HOLA", 2, "left") + "]}";
        Job job = new Job();
        printer.printNoFeed(good, null, job);
        job.await();
        int height = onlyPage().getHeight();
        PosCapabilities.getInstance().setPrintLibExist(true);
        // With the library flag on, types 1 and 2 each get three bad texts: one that is not JSON,
        // one without spos, and one with a non-object element after a good cell.
        for (int type = 1; type <= 2; type++) {
            printer.setPrintTypesettingType(type);
            for (String bad : new String[] {"not json", "{}", "{\"spos\":[" + cell("txt", "OLD", 2, "left") + ",7]}"}) {
                job = new Job();
                printer.print(bad, null, job);
                // Both print and printNoFeed must end the job with -40005 for every malformed
                // input.
                assertEquals(type + bad, "-40005", job.await());
                job = new Job();
                printer.printNoFeed(bad, null, job);
                assertEquals(type + bad, "-40005", job.await());
            }
        }
        // Not even the valid OLD cell ahead of the bad element was printed.
        assertEquals(0, out.list().length);
        job = new Job();
        printer.printNoFeed(good, null, job);
        job.await();
        // A later good job has the same height as before, so nothing from the failed jobs stayed
        // queued.
        assertEquals(height, onlyPage().getHeight());
    }

    @Test
    public void jsonJobsSentTogetherPrintApart() throws Exception {
        StringBuilder cells = new StringBuilder(cell("txt", "A", 2, "left"));
        for (int i = 0; i < 30; i++) {
            cells.append(',').append(cell("txt", "LINE " + i, 2, "left"));
        }
        String json = "{\"spos\":[" + cells + "]}";
        Job job = new Job();
        printer.printNoFeed(json, null, job);
        job.await();
        int height = onlyPage().getHeight();
        for (int i = 0; i < 4; i++) {
            // Four jobs start without waiting on one another, so they are in progress at the same
            // time.
            printer.printNoFeed(json, null, new Job());
        }
        // Polls up to 200 times at 50 ms, about 10 seconds, for all four pages to appear.
        for (int i = 0; i < 200 && out.list().length < 4; i++) {
            Thread.sleep(50);
        }
        List<Bitmap> pages = ReceiptPrinterTest.pages(out);
        assertEquals(4, pages.size());
        for (Bitmap page : pages) {
            // Every page matches the height of a lone job, so lines from concurrent jobs were not
            // mixed onto one page.
            assertEquals(height, page.getHeight());
        }
    }

    @Test
    public void fontFromAssetsChangesTheText() throws Exception {
        printer.setPrintTypesettingType(0);
        printer.cleanCache();
        printer.addPrintLine(text("iiiiiiii", 24, 0));
        Job job = new Job();
        printer.beginPrint(job);
        job.await();
        Bitmap plain = onlyPage();

        // Loading the font puts it at /sdcard/fonts, and later text renders in it, so the eight
        // narrow i glyphs end at a different x.
        printer.setPrintFontByAsserts("DejaVuSansMono.ttf");
        assertTrue(new File("/sdcard/fonts/DejaVuSansMono.ttf").isFile());
        printer.cleanCache();
        printer.addPrintLine(text("iiiiiiii", 24, 0));
        job = new Job();
        printer.beginPrint(job);
        job.await();
        assertNotEquals(rightmostInk(plain), rightmostInk(onlyPage()));
    }

    private static int rightmostInk(Bitmap page) {
        // Scans columns from right to left and returns the first one holding a dark pixel, or -1
        // for a blank page.
        for (int x = page.getWidth() - 1; x >= 0; x--) {
            for (int y = 0; y < page.getHeight(); y++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void lowBatteryOnP8000RefusesToPrint() throws Exception {
        // With the model set to P8000, a freshly started manager reads the battery level as -1
        // until a battery broadcast arrives.
        ShadowBuild.setModel("P8000");
        ServiceManager manager = ServiceManagerTest.started();
        assertEquals(-1, manager.getBattery().getLevel());
        // A sticky ACTION_BATTERY_CHANGED with level 10 of scale 100 is picked up as level 10.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(10, manager.getBattery().getLevel());
        Job job = new Job();
        manager.getPrinter().beginPrint(job);
        // The job is refused at once with -40006, with no start event before it.
        assertEquals("-40006", job.await());
    }
}
