package com.pos.sdk.printer;

/**
 * Stand-in for the POS SDK's printer state, filled by PosPrinter.getPrintStateInfo.
 * mState: 0 idle, 1 the last job finished, 2 the last job failed.
 */
public class PosPrintStateInfo {
    public int mState;

    public PosPrintStateInfo() {
    }
}
