/*
 * Builds a receipt as an ordered queue of text and image entries on the printer from
 * ServiceManager, then starts it as one job. printReceipt clears the cache, then appends logo,
 * header, detail lines, an optional QR code and the footer in that order; every helper only
 * appends through addPrintLine. Each image, whether the asset logo, a downloaded picture or a
 * generated QR code, is turned black and white by toMonochrome before it is queued. Image errors
 * are caught and logged, so the text entries still print.
 */
package app.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import callback.PrintCallback;

import barcode.QrCodeEncoder;

import app.device.ServiceManager;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import printmodel.ImagePrintData;
import printmodel.TextPrintData;

/**
 * Queues lines on the printer from ServiceManager; nothing prints until beginPrint hands the whole
 * queue over, reporting to printCallback.
 */
public class TicketPrinter {

    /**
     * Passed to beginPrint, where it receives the outcome of the whole job.
     */
    private PrintCallback printCallback;
    private AssetManager assetManager;

    public TicketPrinter(PrintCallback printCallback, AssetManager assetManager) {
        this.printCallback = printCallback;
        this.assetManager = assetManager;
    }

    private void printSeparator() {
        TextPrintData textData = new TextPrintData();
        textData.setMode(0);
        textData.setAlignment(1);
        textData.setFontSize(36);
        textData.setContent("-----------------------------");
        ServiceManager.getInstence().getPrinter().addPrintLine(textData);
    }

    /**
     * Each blank line is an empty size-36 text entry, so feedLines(3) queues three entries.
     */
    private void feedLines(int lines) {
        for (int i = 0; i < lines; i++) {
            addTextLine(0, 1, 36, "");
        }
    }

    /**
     * Builds a new TextPrintData per call; printReceipt uses alignment 1 for the header and 0 for
     * detail and footer lines.
     */
    private void addTextLine(int mode, int alignment, int fontSize, String content) {
        TextPrintData textData = new TextPrintData();
        textData.setMode(mode);
        textData.setAlignment(alignment);
        textData.setFontSize(fontSize);
        textData.setContent(content);
        ServiceManager.getInstence().getPrinter().addPrintLine(textData);
    }

    /**
     * If opening or decoding logo.bmp fails, the exception is logged and no image entry is queued.
     */
    private void printLogo() {
        try {
            ImagePrintData imagePrintData = new ImagePrintData();
            imagePrintData.setMode(1);
            imagePrintData.setAlignment(1);
            InputStream in = assetManager.open("logo.bmp");
            Bitmap logo = BitmapFactory.decodeStream(in);
            in.close();
            imagePrintData.setBitmap(toMonochrome(logo));
            ServiceManager.getInstence().getPrinter().addPrintLine(imagePrintData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printImageUrl(String url) {
        try {
            ImagePrintData imagePrintData = new ImagePrintData();
            imagePrintData.setMode(1);
            imagePrintData.setAlignment(1);

            URL newurl = new URL(url);
            InputStream in = newurl.openConnection().getInputStream();
            Bitmap logo = BitmapFactory.decodeStream(in);
            in.close();
            // Only a null decode result falls back to the asset logo; an exception from the URL or
            // connection skips it.
            if (logo == null) {
                printLogo();
            } else {
                imagePrintData.setBitmap(toMonochrome(logo));
                ServiceManager.getInstence().getPrinter().addPrintLine(imagePrintData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printQrCode(String data) {
        try {
            ImagePrintData imagePrintData = new ImagePrintData();
            imagePrintData.setMode(1);
            imagePrintData.setAlignment(1);
            // The QR code is generated at size 240 and then thresholded like the other images.
            Bitmap bitmap = QrCodeEncoder.createQrCode(data, 240);
            imagePrintData.setBitmap(toMonochrome(bitmap));
            ServiceManager.getInstence().getPrinter().addPrintLine(imagePrintData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which each pixel is pure black or pure
     * white, with no grays.
     */
    private Bitmap toMonochrome(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        Matrix m = new Matrix();
        c.drawBitmap(bmpOriginal, m, paint);

        int color, A, R, G, B;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                color = bmpOriginal.getPixel(x, y);

                R = Color.red(color);
                G = Color.green(color);
                B = Color.blue(color);
                A = Color.alpha(color);
                // The mean uses integer division; below 210 turns black: (200,220,230) averages
                // 216 and turns white, while (180,200,220) averages 200 and turns black.
                int average = (R + G + B) / 3;

                if (average < 210) {
                    bmpGrayscale.setPixel(x, y, Color.rgb(0, 0, 0));
                } else {
                    bmpGrayscale.setPixel(x, y, Color.rgb(255, 255, 255));
                }
            }
        }
        return bmpGrayscale;
    }

    public void printReceipt(String logoUrl, String titulo, String codigo, List<String> lines, String qrData, String footer) {
        // Both calls run before the first entry of this receipt is queued.
        ServiceManager.getInstence().getPrinter().setPrintTypesettingType(0);
        ServiceManager.getInstence().getPrinter().cleanCache();

        // Logo URL
        if (logoUrl != null && !logoUrl.isEmpty()) {
            printImageUrl(logoUrl);
        } else {
            printLogo();
        }

        // Encabezado
        feedLines(2);
        // The header is title and code at size 24, each framed by two blank lines.
        addTextLine(0, 1, 24, titulo);
        feedLines(2);
        addTextLine(0, 1, 24, codigo);
        feedLines(2);

        // Detalle
        for (int i = 0; i < lines.size(); i++) {
            String value = lines.get(i);
            addTextLine(0, 0, 24, value);
        }

        // QR
        if (qrData != null && !qrData.isEmpty()) {
            printQrCode(qrData);
        }

        // Pie
        if (footer != null && !footer.isEmpty()) {
            addTextLine(0, 0, 24, footer);
        }

        printSeparator();
        feedLines(3);
        // The separator and three blank lines are queued last, then the whole queue is started
        // with printCallback.
        ServiceManager.getInstence().getPrinter().beginPrint(printCallback);
    }

}
