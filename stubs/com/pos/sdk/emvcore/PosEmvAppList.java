/*
 * Data only. PosEmvCoreManager reads AID up to AidLen and SelFlag to match card AIDs, and
 * FloorLimit for risk management, and it fills AID, AidLen and AppName for each candidate.
 * toString shows the AID, cut to AidLen, as hex.
 */
package com.pos.sdk.emvcore;

import com.pos.sdk.utils.PosUtils;

/**
 * Stand-in for the POS SDK's EMV application parameters: one terminal-supported AID as the app
 * loads it, and one candidate application of the card as the kernel lists it. Public fields;
 * byte arrays are fixed-size buffers, DOLs carry their length in byte 0.
 */
public class PosEmvAppList {
    public byte[] AppName = new byte[33];
    public byte[] AID = new byte[17];
    public byte AidLen;
    public byte SelFlag;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte FloorLimitCheck;
    public byte RandTransSel;
    public byte VelocityCheck;
    public int FloorLimit;
    public int Threshold;
    public byte[] TACDenial = new byte[6];
    public byte[] TACOnline = new byte[6];
    public byte[] TACDefault = new byte[6];
    public byte[] dDOL = new byte[256];
    public byte[] tDOL = new byte[256];
    public byte[] Version = new byte[3];
    public byte OnlinePinSpt;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public int TermLeastTransLimit;
    public byte[] Capability = new byte[3];
    public byte useTC;
    public byte[] ExCapability = new byte[5];
    public byte useATC;

    @Override
    public String toString() {
        return "PosEmvAppList{AID=" + PosUtils.bytesToHexString(java.util.Arrays.copyOf(AID, AidLen & 0xFF))
                + ", SelFlag=" + SelFlag + ", FloorLimit=" + FloorLimit + ", Threshold=" + Threshold
                + ", TACDenial=" + PosUtils.bytesToHexString(TACDenial) + ", TACOnline=" + PosUtils.bytesToHexString(TACOnline)
                + ", TACDefault=" + PosUtils.bytesToHexString(TACDefault) + ", Version=" + PosUtils.bytesToHexString(Version)
                + ", OnlinePinSpt=" + OnlinePinSpt + ", ulECTTLVal=" + ulECTTLVal
                + ", ContactlessTransMoneyLimit=" + ContactlessTransMoneyLimit + ", TermDoCvmMoneyLimit=" + TermDoCvmMoneyLimit
                + ", Capability=" + PosUtils.bytesToHexString(Capability) + ", useTC=" + useTC
                + ", ExCapability=" + PosUtils.bytesToHexString(ExCapability) + ", useATC=" + useATC + "}";
    }
}
