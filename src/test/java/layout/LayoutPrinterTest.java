/*
 * Checks that LayoutPrinter stacks added text and image lines into one bitmap, 384 wide, handed
 * back through a callback posted to the main looper. The test covers the empty case, growth as
 * lines and line spacing are added, right alignment of an image, and clearing with removeAllViews.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import printmodel.ImagePrintData;
import printmodel.TextPrintData;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LayoutPrinterTest {

    private final LayoutPrinter layout = new LayoutPrinter(RuntimeEnvironment.getApplication());

    private Bitmap build() {
        // The result is seeded with a 1x1 bitmap, so a null return proves the callback ran and
        // delivered null rather than never running.
        final Bitmap[] result = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
        layout.buildBitmap(bitmap -> result[0] = bitmap);
        // The bitmap arrives through work posted to the main looper, which has to be drained
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private void text(String s, int size, int align) {
        TextPrintData t = new TextPrintData();
        t.setContent(s);
        t.setFontSize(size);
        t.setAlignment(align);
        layout.addText(t);
    }

    @Test
    public void linesRenderIntoOneBitmapThatGrowsWithThem() {
        assertNull(build());                       // nothing laid out yet

        text("Linea 1", 24, 0);
        Bitmap one = build();
        assertEquals(384, one.getWidth());
        assertTrue(one.getHeight() >= 24);

        text("Linea 2", 24, 1);
        ImagePrintData image = new ImagePrintData();
        Bitmap square = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        image.setBitmap(square);
        image.setAlignment(2);
        layout.addImage(image);
        layout.setLineSpace(10);
        Bitmap three = build();
        assertEquals(384, three.getWidth());
        // The height must cover two text lines, the 50-pixel image and two 10-pixel gaps between
        // the three lines.
        assertTrue(three.getHeight() >= 2 * one.getHeight() + 50 + 2 * 10);
        // x = 358 lies inside a 50-wide square flush with the right edge (columns 334 to 383), 25
        // rows above the bottom.
        assertEquals(Color.BLACK, three.getPixel(383 - 25, three.getHeight() - 25));  // image on the right
        assertEquals(Color.WHITE, three.getPixel(25, three.getHeight() - 25));

        layout.removeAllViews();
        assertNull(build());
    }
}
