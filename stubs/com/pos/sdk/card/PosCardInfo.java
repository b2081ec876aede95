/*
 * Plain holder that PosCardManager.getCardInfo fills.
 */
package com.pos.sdk.card;

/**
 * Stand-in for the POS SDK's card info: the kind and serial number of the card in a slot.
 */
public class PosCardInfo {
    public int mCardType;
    public byte[] mSerialNum;

    public PosCardInfo() {
    }
}
