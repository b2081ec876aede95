/*
 * Base of the print line types. It holds the type and alignment codes, which setMode and
 * setAlignment write and the getters return unchecked.
 */
package printmodel;

/**
 * 打印行: one line of a print job, handed to PosPrinterBridge.addPrintLine.
 * Type 0 is text ({@link TextPrintData}), 1 is an image ({@link ImagePrintData}); align 0 left,
 * 1 centre, 2 right.
 */
public abstract class PrintItem {

    private int type;
    private int align;

    public int getType() {
        return type;
    }

    public void setMode(int type) {
        this.type = type;
    }

    public int getAlign() {
        return align;
    }

    public void setAlignment(int align) {
        this.align = align;
    }
}
