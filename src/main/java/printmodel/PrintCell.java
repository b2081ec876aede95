/*
 * Wraps one parsed JSON element so the print code can read its type, size, alignment and content.
 * For the two code types the constructor renders a bitmap at once and saves it. From then on,
 * content holds the saved file's path instead of the code text.
 */
package printmodel;

import android.graphics.Bitmap;

import app.util.BitmapConverter;

import barcode.QrCodeEncoder;

import org.json.JSONObject;

import print.PrintElement;

/**
 * One element of a JSON "spos" print job, parsed by {@link PrintElement}. Type 1 txt, 2 jpg,
 * 3 one-dimension, 4 two-dimension; align 5 left, 6 centre, 7 right. For the two code types the
 * code is drawn here and the content becomes the path of that BMP (code&lt;index&gt;.bmp).
 */
public class PrintCell extends PrintElement {

    private String content;

    public PrintCell(JSONObject jsonObject, int index) {
        super(jsonObject);
        content = super.getContent();
        // Content is read before this check, so the encoder gets the element's original text.
        if (getType() == 3 || getType() == 4) {
            Bitmap code = getType() == 3
                    ? QrCodeEncoder.createBarcode(content, getSize(), getHeight())
                    : QrCodeEncoder.createQrCode(content, getSize());
            // The index gives each cell of a job its own file name, e.g. index 3 gives code3.bmp.
            content = BitmapConverter.saveBitmap(code, "code" + index + ".bmp");
        }
    }

    public int getType() {
        return getContentTypeCode();
    }

    /** Text size in dots, or the code's width in dots rounded down to a multiple of 8. */
    public int getSize() {
        // Dividing and then multiplying by 8 rounds down in integer arithmetic, e.g. a display
        // size of 203 becomes 200.
        return getType() == 3 || getType() == 4 ? getDisplaySize() / 8 * 8 : getDisplaySize();
    }

    public int getAlign() {
        return getAlignCode();
    }

    @Override
    public String getContent() {
        return content;
    }
}
