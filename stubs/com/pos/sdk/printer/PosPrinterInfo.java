package com.pos.sdk.printer;

/**
 * Stand-in for the POS SDK's printer description, filled by PosPrinter.getPrinterInfo.
 * mPixelX is the dots per line (1048575 when unknown); mHavePaper is above 0 while paper is loaded.
 */
public class PosPrinterInfo {
    public int mPixelX;
    public int mHavePaper;

    public PosPrinterInfo() {
    }
}
