/*
 * Carries the bitmap of one type 1 print line; the type and alignment codes come from PrintItem.
 */
package printmodel;

import android.graphics.Bitmap;

/**
 * 图片打印行: a bitmap printed as it is.
 */
public class ImagePrintData extends PrintItem {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
