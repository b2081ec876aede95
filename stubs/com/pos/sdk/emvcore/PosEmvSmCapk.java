package com.pos.sdk.emvcore;

/**
 * Stand-in for the POS SDK's certification authority public key for the SM2 algorithm (point
 * Px, Py): public fields, byte arrays are fixed-size buffers.
 */
public class PosEmvSmCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public byte[] Px = new byte[32];
    public byte[] Py = new byte[32];
    public byte[] Exponent = new byte[3];
    public int ExponentLen;
    public byte[] ExpDate = new byte[3];
    public byte[] checkSum = new byte[20];
}
