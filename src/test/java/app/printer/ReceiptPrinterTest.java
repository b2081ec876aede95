/*
 * Prints receipts through ReceiptPrinter with the print.out system property naming a temporary
 * folder, then reads back the page images written there and checks their count, size, ink lines
 * and QR content. The printer writes one PNG per page; pages() orders them by the number after the
 * last '-' in each name, and pages() and decode() are also used by MainActivityTest. Native
 * graphics mode is needed so the bitmaps hold the drawn pixels the ink and QR checks read.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;
    /**
     * Built on the application's assets, which supply the logo printed when the logo argument is
     * null.
     */
    private final ReceiptPrinter printer = new ReceiptPrinter(RuntimeEnvironment.getApplication().getAssets());
    /**
     * Seventy characters, more than a printed line holds, so the body must wrap it.
     */
    private static final String LONG = "0123456789012345678901234567890123456789012345678901234567890123456789";

    @Before
    public void setUp() throws Exception {
        out = tmp.newFolder();
        // Set before each print so pages land in this test's folder, and cleared afterwards so
        // later tests do not write into a deleted one.
        System.setProperty("print.out", out.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("print.out");
    }

    /** The printed pages, in the order they came out. */
    public static List<Bitmap> pages(File dir) throws Exception {
        File[] files = dir.listFiles();
        // Sorted by page number rather than by name, so page 10 comes after page 9.
        Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
        List<Bitmap> pages = new ArrayList<>();
        for (File f : files) {
            byte[] png = Files.readAllBytes(f.toPath());
            pages.add(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        return pages;
    }

    private static int number(File f) {
        String n = f.getName();
        // Takes the text between the last '-' and the four-character extension: a name ending in
        // -3.png gives 3.
        return Integer.parseInt(n.substring(n.lastIndexOf('-') + 1, n.length() - 4));
    }

    public static String decode(Bitmap page) throws Exception {
        int[] px = new int[page.getWidth() * page.getHeight()];
        page.getPixels(px, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        // ZXing reads the code from the page's ARGB pixels; decode throws when no code is found,
        // which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(page.getWidth(), page.getHeight(), px)))).getText();
    }

    private static boolean dark(Bitmap b, int x, int y) {
        // A pixel counts as ink when its red channel is under 128, which on black-on-white pages
        // means dark.
        return Color.red(b.getPixel(x, y)) < 128;
    }

    /** Lines of ink on a page; a line counts once a blank row follows it, so one cut by the page's bottom edge doesn't. */
    private static int inkLines(Bitmap page) {
        int lines = 0;
        boolean ink = false;
        for (int y = 0; y < page.getHeight(); y++) {
            boolean row = false;
            for (int x = 0; x < page.getWidth() && !row; x++) {
                row = dark(page, x, y);
            }
            // A line is counted where an inked row is followed by a blank one: rows ink, ink,
            // blank, ink, blank count as 2.
            if (ink && !row) {
                lines++;
            }
            ink = row;
        }
        return lines;
    }

    @Test
    public void printsLogoBodyQrAndFooterPages() throws Exception {
        printer.printReceipt(null, "TITULO", "COD-1", Arrays.asList("Item 1", LONG, ""), "https://qr.example/1", "Gracias");

        List<Bitmap> pages = pages(out);
        assertEquals(4, pages.size());
        Bitmap logo = pages.get(0);
        assertEquals(60, logo.getHeight());                 // 48-dot logo.bmp * 1.25
        assertTrue(dark(logo, 48, 24));
        // The logo covers x 48 but not x 200 on the same row, so it is narrower than the page.
        assertTrue(!dark(logo, 200, 24));
        // title, code, "Item 1" and the 70 characters as 34+34+2; "" draws nothing
        assertEquals(6, inkLines(pages.get(1)));
        // The QR page is 330 dots high and must decode back to the URL given.
        assertEquals(330, pages.get(2).getHeight());
        assertEquals("https://qr.example/1", decode(pages.get(2)));
        assertEquals(2, inkLines(pages.get(3)));            // footer and separator
        for (Bitmap p : pages) {
            // Every page is 384 dots wide, whatever it holds.
            assertEquals(384, p.getWidth());
        }
    }

    @Test
    public void logoComesFromUrlAndQrAndNullFooterAreLeftOut() throws Exception {
        // A 200 by 100 all-black image saved as PNG; passed as a file URI, it takes the place of
        // the asset logo.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        File png = tmp.newFile("logo.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            o.write(toPng(image));
        }

        // An empty QR URL and a null footer leave out the QR and footer pages, so three pages
        // remain.
        printer.printReceipt(png.toURI().toString(), "T", "C", Arrays.asList("Item 1   10.00", "Total    10.00"), "", null);

        List<Bitmap> pages = pages(out);
        assertEquals(3, pages.size());
        // The 100-dot height is scaled to 125, the same 1.25 factor that turns the 48-dot asset
        // logo into 60.
        assertEquals(125, pages.get(0).getHeight());
        assertTrue(dark(pages.get(0), 150, 50));
        assertEquals(4, inkLines(pages.get(1)));            // the last detail line stands whole on the body page
        assertEquals(1, inkLines(pages.get(2)));            // separator
    }

    private static byte[] toPng(Bitmap b) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }
}
