/*
 * card() gates every reader: a card counts only after open() and only when its type equals kind. A
 * detect that finds nothing sleeps 20 ms.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.sim.SimulatedCard;
import com.pos.sdk.utils.PosByteArray;

/**
 * Not part of the POS SDK: what the four reader stand-ins share. A reader serves the simulated
 * card (com.pos.sdk.sim.SimulatedCard) when it is open and the card is of its kind.
 */
abstract class SimReader {
    private static final int POLL_MS = 20;

    private final int kind;
    private volatile boolean open;

    SimReader(int kind) {
        this.kind = kind;
    }

    public int open() {
        open = true;
        return 0;
    }

    public int close() {
        open = false;
        return 0;
    }

    /** One polling round: 0 when a card of this reader's kind is there, -1 after the round otherwise. */
    public int detect() {
        if (card() != null) {
            return 0;
        }
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    SimulatedCard card() {
        SimulatedCard card = SimulatedCard.present();
        return open && card != null && card.type == kind ? card : null;
    }

    /** Sends an APDU to the card: its data and status word fill rsp and sw; -1 without a card. */
    int transmit(byte[] cmd, PosByteArray rsp, PosByteArray sw) {
        SimulatedCard card = card();
        return card == null ? -1 : card.transmit(cmd, rsp, sw);
    }
}
