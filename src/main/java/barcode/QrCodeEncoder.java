/*
 * Renders text as a QR code or a CODE 128 barcode into an Android bitmap. Both public methods go
 * through encode. encode asks zxing for a bit matrix, using UTF-8 to turn the text into bytes, and
 * then paints one pixel per matrix cell.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * 条码/二维码生成: QR codes and CODE 128 barcodes as black-on-white bitmaps (zxing).
 * Content that cannot be encoded throws IllegalArgumentException.
 */
public class QrCodeEncoder {

    public static Bitmap createQrCode(String content, int size) {
        return encode(content, BarcodeFormat.QR_CODE, size, size);
    }

    public static Bitmap createBarcode(String content, int width, int height) {
        return encode(content, BarcodeFormat.CODE_128, width, height);
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            // The checked WriterException is rethrown unchecked, and is kept as the cause.
            throw new IllegalArgumentException("cannot encode " + format + ": " + content, e);
        }
        // The bitmap takes the matrix's own size, read back from zxing, rather than the size that
        // was requested.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row: cell (x, y) lands at index y * w + x, so (2, 1) in
                // a 10-wide matrix goes to index 12.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
