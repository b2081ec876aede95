/*
 * Prints a receipt on a CtPrinter as separately started and printed pages: a logo image, a text
 * page with title, code and detail lines, an optional QR code, and a footer page. Each text page
 * is first sized by setPageHeight, which counts wrapped lines. It is then filled top-down by
 * printAligned and addTextLine, which share the position field as the running vertical offset.
 * Text wraps every 34 characters through splitIntoChunks, and image or QR errors are caught and
 * logged so the other pages still print.
 */
package app.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ctprint.CtPrinter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiptPrinter {

    /**
     * Running vertical offset on the current text page; setPageHeight sets it to 0, and
     * printAligned, addTextLine and feedLines only move it down.
     */
    private int position = 0;
    private final int maxLines = 14;
    private CtPrinter printer;
    private AssetManager assetManager;

    enum Alignment {
        LEFT,
        CENTER,
        RIGHT,
    }

    public ReceiptPrinter(AssetManager assetManager) {
        printer = new CtPrinter();
        printer.setDensity(2);
        this.assetManager = assetManager;
    }

    private void printSeparator() {
        printAligned(Alignment.CENTER, 36, "-----------------------------");
    }

    /**
     * Leaves blank space by advancing position three units per line, so feedLines(2) adds 6; the
     * same amount is passed to queryStatus.
     */
    private void feedLines(int lines) {
        int blankSpace = lines * 3;
        printer.queryStatus(blankSpace);
        position += blankSpace;
    }

    /**
     * Draws the first 34-char chunk at the given y and each later one fontSize lower, leaving
     * position fontSize below the last chunk. At size 24 from position 24, a 40-char line draws at
     * 24 and 48 and ends at 72; an empty string draws nothing.
     */
    private void addTextLine(int x, int y, int fontSize , String content) {

        Log.d("TerminalCastles", "agregarLineaImpresora: x:" + x + "y:" + y + " size:" + fontSize + " contenido:" + content);

        List<String> lineas = splitIntoChunks(content);
        for (String s : lineas) {
            printer.drawText(x, y, s, fontSize, "sans");
            y = position + fontSize;
            position = y;
        }

    }

    private void printAligned(Alignment alignment, int size, String content) {
        switch (alignment) {
            case LEFT:
                printer.setAlign(1);
                break;
            case RIGHT:
                printer.setAlign(3);
                break;
            case CENTER:
                printer.setAlign(2);
                break;
        }
        // The baseline drops by three quarters of the font size before drawing, so size 24 moves
        // down 18 and the size-36 separator moves down 27.
        int offset = (int) (size * 0.75);
        position += offset;
        addTextLine( 0, position, size, content);
    }

    /**
     * Prints the logo.bmp asset on its own page, 1.25 times the bitmap height (a 200-pixel image
     * gets 250); any failure is logged and the receipt continues.
     */
    private void printLogo() {
        try {
            InputStream in = assetManager.open("logo.bmp");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            int height = (int) (bitmap.getHeight() * 1.25);
            printer.startPage(height);
            printer.drawBitmap(bitmap, 0, 0);
            printer.print();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printImageUrl(String url) {
        try {
            URL newurl = new URL(url);
            InputStream in = newurl.openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            // Only a stream that decodes to null falls back to the asset logo; an exception from
            // the URL or connection goes to the catch and prints no image.
            if (bmp == null) {
                printLogo();
            } else {
                int height = (int) (bmp.getHeight() * 1.25);
                printer.startPage(height);
                printer.drawBitmap(bmp, 0, 0);
                printer.print();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printQrCode(String data) {
        try {
            // The page is 330 tall, leaving 30 below the 300 by 300 code drawn at its top-left
            // corner.
            printer.startPage(330);
            Bitmap bitmap = printer.createBarcode(data, CtPrinter.qrFormat, 300, 300);
            printer.drawBitmap(bitmap, 0, 0);
            printer.print();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getPageHeight(List<String> messages) {
        int lines = 0;
        List<String> chunks = null;
        for (String msg: messages) {
            chunks = splitIntoChunks(msg);
            // A message that yields no chunks, such as "", still counts as one line. Messages of
            // 10, 40 and 0 chars give 1+2+1 = 4 lines and 186 units.
            lines = (chunks.size() < 1 ? 1 : chunks.size()) + lines;
        }

        // A line at size 24 moves down 18 to its baseline and 24 below it, and the body's three
        // feedLines(2) add 18, so the last line drawn stays on the page.
        int height = lines * 42 + 18;
        Log.d("TerminalCastles", "getAlturaPagina: " + lines + "alto:" + height);
        return height;


    }

    /**
     * Pieces are 34 chars long, the last holding the remainder: 70 chars give 34, 34 and 2, 68
     * give two pieces, and an empty string gives an empty list.
     */
    private List<String> splitIntoChunks(String content){
        //putting all strings of desired length to List
        List<String> lista = new ArrayList<String>();

        int trozo = 34;
        int contador = (content.length() / trozo);
        int mod = content.length() % trozo;
        if(mod > 0) { contador = contador + 1; }

        Log.d("TerminalCastles", "getChunks contador: [" +  contador + "]");


        for (int i = 0; i < contador ; i++){
            String substring;
            // Only the final piece shrinks to mod; the start index keeps stepping by 34, so
            // earlier pieces are unchanged.
            if((i == (contador - 1)) && (mod > 0)){ trozo = mod; }
            substring = content.substring(0+(i*34), trozo+(i*34));
            Log.d("TerminalCastles", "getChunks: [" + substring + "]");
            lista.add(substring);
        }

        return lista;
    }

    /**
     * Must run before a text page is drawn, since it opens the page at its computed height and
     * returns position to the top.
     */
    private void setPageHeight(List<String> messages){
        position = 0;
        int altura = getPageHeight(messages);
        Log.d("TerminalCastles", "setAlturaPaginaImpresion: " + altura);

        printer.startPage(altura);
    }

    public void printReceipt(String logoUrl, String titulo, String codigo, List<String> lines, String qrData, String footer) {

        // Logo URL
        if (logoUrl != null && !logoUrl.isEmpty()) {
            printImageUrl(logoUrl);
        } else {
            printLogo();
        }

        // Encabezado

        List<String> lineasPagina = new ArrayList<>();
        // Title and code are measured together with the details so one page holds them all; each
        // entry must be non-null, because splitIntoChunks calls length() on it.
        lineasPagina.add(titulo);
        lineasPagina.add(codigo);
        lineasPagina.addAll(lines);

        setPageHeight(lineasPagina); // Determina la altura de la pagina

        feedLines(2);
        printAligned(Alignment.CENTER, 24, titulo);
        feedLines(2);
        printAligned(Alignment.CENTER, 24, codigo);
        feedLines(2);

        // Detalle
        for (int i = 0; i < lines.size(); i++) {
            String value = lines.get(i);
            printAligned(Alignment.LEFT, 24, value);
        }

        printer.print();

        // QR
        if (qrData != null && !qrData.isEmpty()) {
            printQrCode(qrData);
        }

        // The footer page is sized for the footer plus three blank lines; a null footer counts
        // as an empty one.
        lineasPagina.clear();
        lineasPagina.add(footer != null ? footer : "");
        lineasPagina.add("");
        lineasPagina.add("");
        lineasPagina.add("");
        setPageHeight(lineasPagina);

        // Pie
        if (footer != null && !footer.isEmpty()) {
            printAligned(Alignment.LEFT, 24, footer);
        }

        printSeparator();
        feedLines(3);
        printer.print();
    }

}
