/*
 * Tracks come only while the reader is open and a magnetic card is present.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.sim.SimulatedCard;

/**
 * Stand-in for the POS SDK's magnetic stripe reader: detects a swiped magnetic card of the
 * simulated card file and hands out its tracks.
 */
public class PosMagCardReader extends SimReader {

    PosMagCardReader() {
        super(SimulatedCard.MAGNETIC);
    }

    /** Text of track 1..3 of the swiped card, or null. */
    public byte[] getTraceData(int track) {
        SimulatedCard card = card();
        return card == null ? null : card.track(track);
    }
}
