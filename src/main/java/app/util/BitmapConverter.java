/*
 * toBytes thresholds every pixel into a packed 1-bit buffer. saveBitmap wraps that buffer in a BMP
 * header and two-colour palette, reverses the row order, pads rows to four bytes and writes the
 * file, logging rather than throwing when I/O fails.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Logger;

/**
 * 图片转换: bitmaps as 1-bit printer rows and as monochrome BMP files. A pixel prints (bit 1)
 * when it is opaque and darker than mid grey; the leftmost pixel is the high bit of a row's
 * first byte, and a row is (width + 7) / 8 bytes.
 */
public class BitmapConverter {

    /** Folder of the BMP files that the printer SDK reads. */
    private static final String FOLDER = "/sdcard/com.android.cuppos_aidl/sign/sign/";

    /** Rows top to bottom; invert prints the light pixels instead of the dark ones. */
    public static byte[] toBytes(Bitmap bitmap, boolean invert) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a width of 10 gives 2 bytes per row; the 6 bits past the width stay 0, so they
        // never print.
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[rowBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // The 299/587/114 weights give luma in thousandths, so a sum under 128000 means
                // luma below 128 of 255; black (0) counts as dark and white (255000) does not. An
                // alpha of 127 or less counts as light whatever the colour.
                boolean dark = Color.alpha(c) > 127
                        && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
                // With invert false a dark pixel sets the bit; with invert true a light or
                // transparent one does.
                if (dark != invert) {
                    // Example: x = 10 sets 0x20 in the row's second byte.
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    /** Writes the bitmap as a 1-bit BMP into the printer SDK's folder; answers the file's path. */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(FOLDER, fileName);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        // BMP rows must be a multiple of four bytes: 2 row bytes pad to 4 and 5 pad to 8, and the
        // padding stays zero.
        int stride = (rowBytes + 3) / 4 * 4;
        // A 14-byte file header, a 40-byte info header and an 8-byte palette of two 4-byte
        // colours, so the pixel data starts at 62.
        int offset = 14 + 40 + 8;
        byte[] bmp = new byte[offset + stride * height];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, offset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;                  // planes
        bmp[28] = 1;                  // bits per pixel
        putInt(bmp, 34, stride * height);
        putInt(bmp, 46, 2);           // colours in the palette
        // Entry 0 at 54 is white (FF FF FF, little-endian) and entry 1 at 58 stays zero, which is
        // black, so set bits show black.
        putInt(bmp, 54, 0xFFFFFF);    // colour 0 white, colour 1 black
        byte[] rows = toBytes(bitmap, false);
        for (int y = 0; y < height; y++) {
            // BMP rows run bottom to top
            System.arraycopy(rows, y * rowBytes, bmp, offset + (height - 1 - y) * stride, rowBytes);
        }
        try {
            // A folder that cannot be made makes the stream constructor throw an IOException,
            // which is caught and logged below.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bmp);
            }
        } catch (IOException e) {
            Logger.error(BitmapConverter.class, "saveBitmap " + file + ": " + e);
        }
        // Returns the path whether or not the write succeeded; a failure shows only in the log.
        return file.getPath();
    }

    /**
     * Writes a little-endian 32-bit value, as the BMP header fields use: 62 becomes 3E 00 00 00.
     */
    private static void putInt(byte[] buf, int at, int value) {
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (value >> (8 * i));
        }
    }
}
