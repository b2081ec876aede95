package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import paper.Paper;

/**
 * Stand-in for the POS SDK's thermal printer (its API is shaped like android.hardware.Camera).
 * The system property "print.printers" gives the number of printers (default 1); paper, heat and
 * the output folder are paper.Paper's settings. The cache holds what was added, drawn with the
 * parameters of that moment: text, BMP files, raw 48-byte rows, batch data. print() draws the cache
 * as one page, printer-N.png, and reports on the main looper: onInfo(this, 0, 0) with state 1
 * when done, or onError(this, 2 no paper | 1 overheat, 0) with state 2.
 */
public class PosPrinter {

    private static final String TAG = "PosPrinter";

    private final Handler events = new Handler(Looper.getMainLooper());
    private final List<Bitmap> cache = new ArrayList<>();
    private Parameters parameters = new Parameters();
    private EventListener listener;
    private int state;

    public interface EventListener {
        void onError(PosPrinter printer, int code, int extra);

        void onInfo(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int start, int end, int height, int dotMatrixHeight);
    }

    /** Print settings; font sizes and spaces in dots, effect 0 normal 1 bold 2 italic 3 both, align 0/1/2. */
    public static class Parameters {
        private int fontSize = 24;
        private int fontEffet;
        private int printAlign;
        private int lineSpace;
        private int printGray;
        private int printStepByKeyStroke;
        private String fontName;

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontEffet() {
            return fontEffet;
        }

        public void setFontEffet(int fontEffet) {
            this.fontEffet = fontEffet;
        }

        public int getPrintAlign() {
            return printAlign;
        }

        public void setPrintAlign(int printAlign) {
            this.printAlign = printAlign;
        }

        public int getLineSpace() {
            return lineSpace;
        }

        public void setLineSpace(int lineSpace) {
            this.lineSpace = lineSpace;
        }

        public void setPrintGray(int printGray) {
            this.printGray = printGray;
        }

        public void setPrintStepByKeyStroke(int printStepByKeyStroke) {
            this.printStepByKeyStroke = printStepByKeyStroke;
        }

        /** Font file path. */
        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        private Parameters copy() {
            Parameters p = new Parameters();
            p.fontSize = fontSize;
            p.fontEffet = fontEffet;
            p.printAlign = printAlign;
            p.lineSpace = lineSpace;
            p.printGray = printGray;
            p.printStepByKeyStroke = printStepByKeyStroke;
            p.fontName = fontName;
            return p;
        }

        private Bitmap text(String text) {
            Typeface base = fontName != null && new File(fontName).canRead()
                    ? Typeface.createFromFile(fontName) : Typeface.DEFAULT;
            return Paper.text(text, fontSize, Typeface.create(base, fontEffet & 3), printAlign, lineSpace);
        }
    }

    /** One entry of a batch, drawn when it is made. */
    public static class PrintData {
        private final Bitmap strip;

        public PrintData(PosPrinter printer, Parameters parameters, Bitmap bitmap) {
            strip = Paper.image(bitmap, parameters.getPrintAlign());
        }

        public PrintData(PosPrinter printer, Parameters parameters, boolean isText, String text) {
            strip = parameters.text(text);
        }
    }

    public static int getNumberOfPrinters() {
        return Integer.getInteger("print.printers", 1);
    }

    public static void getPrinterInfo(int id, PosPrinterInfo info) {
        info.mPixelX = id < getNumberOfPrinters() ? Paper.WIDTH : 1048575;
        info.mHavePaper = Paper.hasPaper() ? 1 : 0;
    }

    public static PosPrinter open(int id) {
        return id < getNumberOfPrinters() ? new PosPrinter() : null;
    }

    public Parameters getParameters() {
        return parameters.copy();
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters.copy();
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
    }

    public void addTextToCurCache(String text) {
        cache.add(parameters.text(text));
    }

    public void addBmpToCurCache(String bmpFilePath) {
        try {
            byte[] bytes = Files.readAllBytes(new File(bmpFilePath).toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                cache.add(Paper.image(bitmap, parameters.getPrintAlign()));
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        Log.w(TAG, "no image in " + bmpFilePath);
    }

    /** Rows of 48 bytes, one bit a dot. */
    public void addRawDataToCache(byte[] data) {
        cache.add(Paper.fromRows(data, 0, data.length));
    }

    public void addBatchDataToCache(List<PrintData> batch) {
        for (PrintData d : batch) {
            cache.add(d.strip);
        }
    }

    public void cleanCache() {
        cache.clear();
    }

    public int print() {
        final int error = !Paper.hasPaper() ? 2 : Paper.overheated() ? 1 : 0;
        if (error == 0) {
            Paper.save(Paper.nextPage("printer"), Paper.stack(cache));
        }
        state = error == 0 ? 1 : 2;
        events.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error == 0) {
                    listener.onInfo(PosPrinter.this, 0, 0);
                } else {
                    listener.onError(PosPrinter.this, error, 0);
                }
            }
        });
        return 0;
    }

    /** Prints the text at once, apart from the cache. */
    public void printText(String text) {
        if (Paper.hasPaper()) {
            Paper.save(Paper.nextPage("printer"), parameters.text(text));
        }
    }

    /** Feeds blank paper; 0, or -1 without paper. */
    public int setPrintCtrlFeed(int feed) {
        Log.i(TAG, "feed " + feed);
        return Paper.hasPaper() ? 0 : -1;
    }

    public int setPrintCtrlFeed(int feed, int mode) {
        return setPrintCtrlFeed(feed);
    }

    public int setPrintCtrlFeed(int feed, int mode, int maxLen) {
        return setPrintCtrlFeed(Math.min(feed, maxLen));
    }
}
