/*
 * The type is always M1, and the serial is empty unless the reader is open with an M1 card
 * present.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.sim.SimulatedCard;

/**
 * Stand-in for the POS SDK's Mifare (M1) reader: detects an M1 card of the simulated card file
 * and reports its serial number.
 */
public class PosMifareCardReader extends SimReader {

    PosMifareCardReader() {
        super(SimulatedCard.M1);
    }

    /** Kind (8) and serial number of the card in the field; no serial without a card. */
    public PosCardReaderInfo getCardReaderInfo() {
        SimulatedCard card = card();
        PosCardReaderInfo info = new PosCardReaderInfo();
        info.mCardType = SimulatedCard.M1;
        info.mSerialNum = card == null ? new byte[0] : card.serial();
        return info;
    }
}
