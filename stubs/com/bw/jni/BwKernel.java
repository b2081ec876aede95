package com.bw.jni;

import com.pos.sdk.sim.SimulatedCard;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Java face of the native software ("overseas") EMV kernel,
 * libBW_POS_Kernel_v1.0. It runs a contactless transaction on the simulated card
 * (com.pos.sdk.sim.SimulatedCard): the start TLV's tags (9C, 9F02 and 9F03 as digit text, 9A,
 * 9F21...) become the transaction's, and the card's CID (9F27) decides the outcome. It keeps no
 * AID or CAPK table of its own (the app keeps them in its parameter files), so the clear calls
 * have nothing to drop.
 */
public class BwKernel {

    /** Outcomes of a transaction step. */
    public static final int APPROVED = 0, ONLINE = 1, DECLINED = 2, NO_CARD = -1;

    private static final Map<Integer, byte[]> data = new HashMap<>();

    public static int ClearCapkFun() {
        return 0;
    }

    public static int ClearAidFun() {
        return 0;
    }

    /** Starts a transaction with the start TLV: APPROVED (TC), ONLINE (ARQC), DECLINED or NO_CARD. */
    public static synchronized int StartTransFun(byte[] tlv, int len) {
        data.clear();
        SimulatedCard card = SimulatedCard.present();
        if (card == null || card.type != SimulatedCard.CONTACTLESS) {
            return NO_CARD;
        }
        int i = 0;
        while (i + 2 <= len) {
            int tag = tlv[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = tag << 8 | tlv[i++] & 0xFF;
            }
            int l = tlv[i++] & 0xFF;
            if (l == 0x81) {
                l = tlv[i++] & 0xFF;
            }
            byte[] v = new byte[Math.min(l, len - i)];
            System.arraycopy(tlv, i, v, 0, v.length);
            data.put(tag, tag == 0x9F02 || tag == 0x9F03 ? SimulatedCard.hex(String.format("%012d", digits(v))) : v);
            i += l;
        }
        return outcome(card.cid());
    }

    private static long digits(byte[] text) {
        String s = new String(text).replaceAll("[^0-9]", "");
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    private static int outcome(int cid) {
        data.put(0x9F27, new byte[]{(byte) cid});
        return (cid & 0xC0) == 0x40 ? APPROVED : (cid & 0xC0) == 0x80 ? ONLINE : DECLINED;
    }

    /** Completes an online transaction: response code "00" gives the card's second CID, else AAC. */
    public static synchronized int InputOnlineFun(String respCode) {
        SimulatedCard card = SimulatedCard.present();
        if (card == null) {
            return NO_CARD;
        }
        if (respCode != null) {
            data.put(0x8A, respCode.getBytes());
        }
        return outcome("00".equals(respCode) ? card.cid2() : 0x00);
    }

    /** A tag of the transaction, else of the card; null when neither has it. */
    public static synchronized byte[] GetTlvDataFun(int tag) {
        byte[] v = data.get(tag & 0xFFFF);
        SimulatedCard card = SimulatedCard.present();
        if (v == null && card != null) {
            v = card.tag(tag & 0xFFFF);
        }
        return v == null ? null : v.clone();
    }
}
