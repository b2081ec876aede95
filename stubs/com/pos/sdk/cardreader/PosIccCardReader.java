/*
 * Sees a contact card only, and only after open().
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.sim.SimulatedCard;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the POS SDK's contact chip card reader: detects an inserted contact card of the
 * simulated card file and exchanges APDUs with it.
 */
public class PosIccCardReader extends SimReader {

    PosIccCardReader() {
        super(SimulatedCard.CONTACT);
    }

    public int transmitApdu(byte[] cmd, PosByteArray rsp, PosByteArray sw) {
        return transmit(cmd, rsp, sw);
    }
}
