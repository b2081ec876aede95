/*
 * The cardType argument is ignored and removeCard does nothing. APDUs need an open reader and a
 * contactless card.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.sim.SimulatedCard;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the POS SDK's contactless (PICC) reader: detects a contactless card of the
 * simulated card file in the field and exchanges APDUs with it.
 */
public class PosPiccCardReader extends SimReader {

    PosPiccCardReader() {
        super(SimulatedCard.CONTACTLESS);
    }

    /** Detection for the card types given; the simulated card answers whatever they are. */
    public int detect(String cardType) {
        return detect();
    }

    /** Deactivates the card in the field. */
    public int removeCard() {
        return 0;
    }

    public int transmitApdu(byte[] cmd, PosByteArray rsp, PosByteArray sw) {
        return transmit(cmd, rsp, sw);
    }
}
