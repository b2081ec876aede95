package ctprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import paper.Paper;

/**
 * Stand-in for the Castles printer SDK. startPage(height) opens a white page 384 dots wide;
 * drawText (y is the baseline; align 1 left from x, 2 centred, 3 right at x from the right edge)
 * and drawBitmap draw on it; print() writes it as ct-N.png (paper.Paper's settings) and answers 0,
 * or -1 without paper or page. queryStatus answers the same status without printing.
 * createBarcode encodes with zxing; formats are zxing BarcodeFormat ordinals (qrFormat is QR_CODE).
 */
public class CtPrinter {

    public static int qrFormat = BarcodeFormat.QR_CODE.ordinal();

    private Bitmap page;
    private Canvas canvas;
    private int align = 1;
    private int density;

    public CtPrinter() {
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int queryStatus(int units) {
        return Paper.hasPaper() ? 0 : -1;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void startPage(int height) {
        page = Paper.blank(height);
        canvas = new Canvas(page);
    }

    public void drawText(int x, int y, String text, int fontSize, String fontName) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextAlign(align == 2 ? Paint.Align.CENTER : align == 3 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(text, align == 2 ? Paper.WIDTH / 2 + x : align == 3 ? Paper.WIDTH - x : x, y, paint);
    }

    public void drawBitmap(Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public int print() {
        if (page == null || !Paper.hasPaper()) {
            return -1;
        }
        Paper.save(Paper.nextPage("ct"), page);
        Log.i("CtPrinter", "density " + density);
        return 0;
    }

    public Bitmap createBarcode(String data, int format, int width, int height) throws WriterException {
        BitMatrix m = new MultiFormatWriter().encode(data, BarcodeFormat.values()[format], width, height);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
