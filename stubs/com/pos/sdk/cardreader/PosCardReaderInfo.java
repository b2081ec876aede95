/*
 * Plain holder that PosMifareCardReader.getCardReaderInfo fills.
 */
package com.pos.sdk.cardreader;

/**
 * Stand-in for the POS SDK's card reader info: the kind and serial number of the card found.
 */
public class PosCardReaderInfo {
    public int mCardType;
    public byte[] mSerialNum;

    public PosCardReaderInfo() {
    }
}
