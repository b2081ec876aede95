package paper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the thermal paper of the printer stand-ins (PosPrinter, the SP's raw frames,
 * DataCollecter, CtPrinter): 384 dots wide, black on white. Settings (system properties):
 * "print.out" names the folder that gets each printed page as a PNG file (default
 * java.io.tmpdir/print-out); "print.paper" = "false" means the paper has run out;
 * "print.overheat" = "true" means the print head is too hot.
 */
public final class Paper {

    public static final int WIDTH = 384;
    private static int pages = 0;

    private Paper() {
    }

    public static boolean hasPaper() {
        return !"false".equals(System.getProperty("print.paper"));
    }

    public static boolean overheated() {
        return "true".equals(System.getProperty("print.overheat"));
    }

    /** A white strip of the paper's width. */
    public static Bitmap blank(int height) {
        Bitmap strip = Bitmap.createBitmap(WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.WHITE);
        return strip;
    }

    /** Text wrapped to the paper's width; align 0 left, 1 centre, 2 right; spacing blank dots below. */
    public static Bitmap text(String text, float size, Typeface face, int align, int spacing) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(face);
        Layout.Alignment a = align == 1 ? Layout.Alignment.ALIGN_CENTER
                : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, WIDTH)
                .setAlignment(a).build();
        Bitmap strip = blank(layout.getHeight() + spacing);
        layout.draw(new Canvas(strip));
        return strip;
    }

    /** The image on a strip, scaled down when wider than the paper; align 0 left, 1 centre, 2 right. */
    public static Bitmap image(Bitmap image, int align) {
        if (image.getWidth() > WIDTH) {
            image = Bitmap.createScaledBitmap(image, WIDTH, image.getHeight() * WIDTH / image.getWidth(), true);
        }
        Bitmap strip = blank(image.getHeight());
        int x = align == 1 ? (WIDTH - image.getWidth()) / 2 : align == 2 ? WIDTH - image.getWidth() : 0;
        new Canvas(strip).drawBitmap(image, x, 0, null);
        return strip;
    }

    /** 1-bit rows of 48 bytes (one bit a dot, leftmost dot the high bit, 1 black). */
    public static byte[] rows(Bitmap strip) {
        int h = strip.getHeight();
        byte[] out = new byte[h * WIDTH / 8];
        int[] px = new int[WIDTH];
        for (int y = 0; y < h; y++) {
            strip.getPixels(px, 0, WIDTH, 0, y, WIDTH, 1);
            for (int x = 0; x < WIDTH; x++) {
                if (Color.alpha(px[x]) > 127 && (Color.red(px[x]) + Color.green(px[x]) + Color.blue(px[x])) / 3 < 128) {
                    out[y * WIDTH / 8 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    /** Draws 48-byte rows as they print. */
    public static Bitmap fromRows(byte[] rows, int offset, int length) {
        int h = length / (WIDTH / 8);
        Bitmap strip = blank(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if ((rows[offset + y * WIDTH / 8 + x / 8] & (0x80 >> (x % 8))) != 0) {
                    strip.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return strip;
    }

    /** Strips one under the other. */
    public static Bitmap stack(Iterable<Bitmap> strips) {
        int h = 0;
        for (Bitmap s : strips) {
            h += s.getHeight();
        }
        Bitmap page = blank(h);
        Canvas canvas = new Canvas(page);
        int y = 0;
        for (Bitmap s : strips) {
            canvas.drawBitmap(s, 0, y, null);
            y += s.getHeight();
        }
        return page;
    }

    /** A new page name: prefix-N, N counting every page of this process. */
    public static synchronized String nextPage(String prefix) {
        return prefix + "-" + (++pages);
    }

    /** Writes the page as NAME.png into the "print.out" folder (again under the same name replaces it). */
    public static File save(String name, Bitmap page) {
        File dir = new File(System.getProperty("print.out", System.getProperty("java.io.tmpdir") + "/print-out"));
        File file = new File(dir, name + ".png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            dir.mkdirs();
            Files.write(file.toPath(), png.toByteArray());
            Log.i("Paper", "printed " + file + " " + page.getWidth() + "x" + page.getHeight());
        } catch (IOException e) {
            Log.e("Paper", "cannot write " + file, e);
        }
        return file;
    }
}
