/*
 * One shared instance is made on the first call, and each getter always returns the same reader,
 * which stays closed until it is opened.
 */
package com.pos.sdk.cardreader;

import android.content.Context;

/**
 * Stand-in for the POS SDK's card reader manager: hands out the device's four readers.
 */
public class PosCardReaderManager {
    private static PosCardReaderManager instance;

    private final PosMagCardReader mag = new PosMagCardReader();
    private final PosIccCardReader icc = new PosIccCardReader();
    private final PosPiccCardReader picc = new PosPiccCardReader();
    private final PosMifareCardReader mifare = new PosMifareCardReader();

    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (instance == null) {
            instance = new PosCardReaderManager();
        }
        return instance;
    }

    public PosMagCardReader getMagCardReader() {
        return mag;
    }

    public PosIccCardReader getIccCardReader() {
        return icc;
    }

    public PosPiccCardReader getPiccCardReader() {
        return picc;
    }

    public PosMifareCardReader getMifareCardReader() {
        return mifare;
    }
}
