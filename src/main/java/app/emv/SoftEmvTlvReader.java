/*
 * A singleton carries the StartKernel data and a TLV flag from the card search to start. start
 * encodes that data, passes it to BwKernel.StartTransFun and hands the returned outcome to
 * SoftTransferHandler.report, while readTlv and readBalance query tags afterwards. init clears
 * both fields before a new transaction.
 */
package app.emv;

import app.util.HexUtil;

import com.bw.jni.BwKernel;

import emv.StartKernel;
import logging.Logger;

/**
 * Java side of the software ("overseas") EMV kernel in libBW_POS_Kernel_v1.0: it keeps the
 * start-of-transaction data the card search prepares, runs the contactless transaction on the
 * kernel with it (the outcome goes to the transfer listener through SoftTransferHandler) and reads
 * the transaction's tags back.
 */
public class SoftEmvTlvReader {
    private static SoftEmvTlvReader instance;

    /**
     * Null until setStartKernel is called; start called before that, or after init, throws
     * NullPointerException at encode.
     */
    private StartKernel startKernel;
    /**
     * start only logs this flag; it is not passed to the kernel here.
     */
    private byte tlvFlag;

    public static synchronized SoftEmvTlvReader getInstance() {
        if (instance == null) {
            instance = new SoftEmvTlvReader();
        }
        return instance;
    }

    /** Forgets the start data of an earlier transaction. */
    public void init() {
        startKernel = null;
        tlvFlag = 0;
    }

    public void setStartKernel(StartKernel startKernel) {
        this.startKernel = startKernel;
    }

    public StartKernel getStartKernel() {
        return startKernel;
    }

    public void setTlvFlag(byte tlvFlag) {
        this.tlvFlag = tlvFlag;
    }

    /** Runs the contactless transaction with the start data. */
    public void start() {
        byte[] tlv = startKernel.encode();
        Logger.info(getClass(), "start, TLV flag " + tlvFlag + ": " + HexUtil.toHex(tlv, 0, tlv.length));
        // report runs synchronously, so the listener events fire on this thread before start
        // returns.
        SoftTransferHandler.report(BwKernel.StartTransFun(tlv, tlv.length));
    }

    /** A tag of the transaction or the card, null when absent. */
    public byte[] readTlv(int tag) {
        return BwKernel.GetTlvDataFun(tag);
    }

    /** A BCD amount tag (9F79 balance) as decimal text; "-1" when the card has none. */
    public String readBalance(int tag) {
        // Example: a tag value 00 00 00 01 23 45 gives "000000012345", in the card's minor units
        // with no decimal point added.
        byte[] v = readTlv(tag);
        return v == null ? "-1" : HexUtil.toHex(v, 0, v.length);
    }
}
