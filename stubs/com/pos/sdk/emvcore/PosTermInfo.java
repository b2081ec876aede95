package com.pos.sdk.emvcore;

/**
 * Stand-in for the POS SDK's EMV terminal transaction settings: the public flags the app reads and
 * writes (each 0 or 1) and the transaction type.
 */
public class PosTermInfo implements Cloneable {
    public byte bTransType;
    public byte bExceptionFile;
    public byte bTermEcSpt;
    public byte bForcedOnline;
    public byte bSurportPSESel;
    public byte bBypassPIN;
    public byte bHolderConfirm;

    PosTermInfo copy() {
        try {
            return (PosTermInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "PosTermInfo{bTransType=" + bTransType + ", bExceptionFile=" + bExceptionFile + ", bTermEcSpt="
                + bTermEcSpt + ", bForcedOnline=" + bForcedOnline + ", bSurportPSESel=" + bSurportPSESel
                + ", bBypassPIN=" + bBypassPIN + ", bHolderConfirm=" + bHolderConfirm + "}";
    }
}
