/*
 * Data only. PosEmvCoreManager replaces a stored key whose RID and KeyID both match.
 */
package com.pos.sdk.emvcore;

import com.pos.sdk.utils.PosUtils;

/**
 * Stand-in for the POS SDK's certification authority public key (RSA): public fields, byte arrays
 * are fixed-size buffers.
 */
public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public byte[] Modul = new byte[248];
    public int ModulLen;
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];

    @Override
    public String toString() {
        return "PosEmvCapk{RID=" + PosUtils.bytesToHexString(RID) + ", KeyID=" + KeyID + ", HashInd=" + HashInd
                + ", ArithInd=" + ArithInd + ", ModulLen=" + ModulLen + ", ExponentLen=" + ExponentLen
                + ", ExpDate=" + PosUtils.bytesToHexString(ExpDate) + ", CheckSum=" + PosUtils.bytesToHexString(CheckSum) + "}";
    }
}
