/*
 * Builds a print page as a vertical LinearLayout. addText and addImage each append one child per
 * line, and buildBitmap later measures the layout at 384 dots wide, lays it out and draws it into
 * a bitmap. Line space and bottom space are read at render time, while the font is read when a
 * text line is added. Rendering runs on the main thread through a handler, and the callback is
 * answered there.
 */
package layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import logging.Logger;

import printmodel.ImagePrintData;
import printmodel.TextPrintData;

/**
 * 布局打印: lays the print lines out as views, one under the other, and renders them into one
 * bitmap 384 dots wide (the paper's width) on a white ground. Sizes are in dots.
 */
public class LayoutPrinter extends LinearLayout {

    /**
     * Page width in dots; text sizes and spaces use the same unit, since one pixel maps to one
     * dot.
     */
    private static final int WIDTH = 384;

    public interface LayoutCallback {
        /** The rendered page, or null when there is nothing to render. */
        void onBitmap(Bitmap bitmap);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Applied during render as the top margin of every line but the first, so later changes still
     * affect lines already added.
     */
    private int lineSpace = 0;
    private Typeface font = Typeface.DEFAULT;

    public LayoutPrinter(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void addText(TextPrintData data) {
        TextView view = new TextView(getContext());
        view.setText(data.getText());
        view.setTextColor(Color.BLACK);
        // COMPLEX_UNIT_PX keeps the size in raw pixels, so screen density does not scale it.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, data.getTextSize());
        // Without font padding the line height hugs the glyphs, which keeps the lines tightly
        // spaced.
        view.setIncludeFontPadding(false);
        int style = (data.isBold() ? Typeface.BOLD : 0) | (data.isItalic() ? Typeface.ITALIC : 0);
        // Combines the current font with the bold and italic bits; with both set the style is BOLD
        // | ITALIC.
        view.setTypeface(Typeface.create(font, style));
        view.setGravity(gravity(data.getAlign()));
        // The view is full width, so its gravity can place the text left, centre or right.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addImage(ImagePrintData data) {
        ImageView view = new ImageView(getContext());
        // Keeps the image's aspect ratio if it is scaled down to fit.
        view.setAdjustViewBounds(true);
        view.setImageBitmap(data.getBitmap());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The image wraps its content, so its alignment comes from the layout gravity rather than
        // the view's own gravity.
        params.gravity = gravity(data.getAlign());
        addView(view, params);
    }

    /** Blank dots between two lines. */
    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    /** Blank dots under the last line. */
    public void setBottomSpace(int bottomSpace) {
        // Padding counts in the measured height, so the space ends up in the bitmap.
        setPadding(0, 0, 0, bottomSpace);
    }

    /** Font file for the text lines added from now on; an unreadable file keeps the current font. */
    public void setFontPath(String file) {
        if (new File(file).canRead()) {
            font = Typeface.createFromFile(file);
        } else {
            Logger.error(getClass(), "font not found: " + file);
        }
    }

    /** Lays the lines out and renders them on the main thread, then answers the callback. */
    public void buildBitmap(final LayoutCallback callback) {
        // Posting makes measure, layout and draw run on the main thread, whatever thread calls
        // this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBitmap(render());
            }
        });
    }

    private Bitmap render() {
        // Starting at index 1 leaves the first line flush with the top.
        for (int i = 1; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).topMargin = lineSpace;
        }
        // An exact width with an unspecified height lets the page grow as tall as its lines need.
        measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (getChildCount() == 0 || getMeasuredHeight() == 0) {
            // No lines, or lines with no height, give null rather than an empty bitmap.
            return null;
        }
        layout(0, 0, WIDTH, getMeasuredHeight());
        // The bitmap matches the measured page exactly: three lines each measured 24 dots high,
        // with lineSpace 4 and no bottom space, give 384 x 80.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // draw paints the white background first, so the bitmap has no transparent areas.
        draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int gravity(int align) {
        // Align 1 is centre, 2 is right, and any other value is left.
        return align == 1 ? Gravity.CENTER_HORIZONTAL : align == 2 ? Gravity.RIGHT : Gravity.LEFT;
    }
}
