/*
 * Each call reads SimulatedCard.present() afresh. A magnetic card sits in slot 0, a contact card
 * in slot 1 and any other card in slot 2, and only contact or contactless cards take APDUs.
 */
package com.pos.sdk.card;

import com.pos.sdk.sim.SimulatedCard;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the POS SDK's card manager: the simulated card (com.pos.sdk.sim.SimulatedCard) in
 * its slot, 1 contact, 2 contactless (CPU or M1); APDUs go to the chip card presented.
 */
public class PosCardManager {
    private static final PosCardManager DEFAULT = new PosCardManager();

    public static PosCardManager getDefault() {
        return DEFAULT;
    }

    private static int slot(SimulatedCard card) {
        return card.type == SimulatedCard.CONTACT ? 1 : card.type == SimulatedCard.MAGNETIC ? 0 : 2;
    }

    /** Kind and serial number of the card in the slot: 0, or -1 when the slot is empty. */
    public int getCardInfo(int slot, PosCardInfo info) {
        SimulatedCard card = SimulatedCard.present();
        if (card == null || slot(card) != slot) {
            return -1;
        }
        info.mCardType = card.type;
        info.mSerialNum = card.serial();
        return 0;
    }

    /** Sends len bytes of cmd to the chip card: its data and status word fill rsp and sw; -1 without one. */
    public int transmitApduToCard(byte[] cmd, int len, PosByteArray rsp, PosByteArray sw) {
        SimulatedCard card = SimulatedCard.present();
        if (card == null || (card.type != SimulatedCard.CONTACT && card.type != SimulatedCard.CONTACTLESS)) {
            return -1;
        }
        return card.transmit(java.util.Arrays.copyOf(cmd, len), rsp, sw);
    }

    /** Powers the card down; the next APDU powers it up again. */
    public void close() {
    }
}
