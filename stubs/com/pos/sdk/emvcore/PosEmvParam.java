package com.pos.sdk.emvcore;

import java.util.Arrays;

/**
 * Stand-in for the POS SDK's EMV terminal parameters: the public fields the app reads and
 * writes. Byte arrays are fixed-size buffers, as on the device.
 */
public class PosEmvParam implements Cloneable {
    public byte TerminalType;
    public byte[] Capability = new byte[3];
    public byte[] ExCapability = new byte[5];
    public byte[] TermId = new byte[8];
    public byte[] CountryCode = new byte[2];
    public byte[] MerchId = new byte[15];
    public byte[] MerchCateCode = new byte[2];
    public byte[] MerchName = new byte[40];
    public byte[] TransCurrCode = new byte[2];
    public byte TransCurrExp;
    public int ReferCurrCon;
    public byte ReferCurrExp;

    /** A deep copy, so the kernel's parameters change only through EmvSetTermPara. */
    PosEmvParam copy() {
        try {
            PosEmvParam p = (PosEmvParam) super.clone();
            p.Capability = Capability.clone();
            p.ExCapability = ExCapability.clone();
            p.TermId = TermId.clone();
            p.CountryCode = CountryCode.clone();
            p.MerchId = MerchId.clone();
            p.MerchCateCode = MerchCateCode.clone();
            p.MerchName = MerchName.clone();
            p.TransCurrCode = TransCurrCode.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "PosEmvParam{TerminalType=" + TerminalType + ", Capability=" + Arrays.toString(Capability)
                + ", ExCapability=" + Arrays.toString(ExCapability) + ", TermId=" + Arrays.toString(TermId)
                + ", CountryCode=" + Arrays.toString(CountryCode) + ", MerchId=" + Arrays.toString(MerchId)
                + ", MerchCateCode=" + Arrays.toString(MerchCateCode) + ", MerchName=" + Arrays.toString(MerchName)
                + ", TransCurrCode=" + Arrays.toString(TransCurrCode) + ", TransCurrExp=" + TransCurrExp
                + ", ReferCurrCon=" + ReferCurrCon + ", ReferCurrExp=" + ReferCurrExp + "}";
    }
}
