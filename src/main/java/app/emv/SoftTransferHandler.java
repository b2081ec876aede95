/*
 * Turns each BwKernel outcome into a single listener event, building the Intent payloads from
 * kernel tags. A static flag lets one host answer through per online request. report handles the
 * first outcome from SoftEmvTlvReader.start and again the outcome that inputOnlineResult gets
 * back, and reset clears the flag.
 */
package app.emv;

import android.content.Intent;

import app.cardsearch.ListenerRegistry;
import app.model.AuthResponse;
import app.model.OnlineAuthRequest;
import app.model.ScriptResultIntent;
import app.util.HexUtil;

import com.bw.jni.BwKernel;

import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvTag;

/**
 * Hands the outcomes of the software kernel's contactless transaction to the transfer listener:
 * approval as result 513 (tcData), an online request as event 7 (icData, tcData, PAN, card
 * sequence number), a decline as result 514, a failure as error 0. The host's answer to an online
 * request comes back through inputOnlineResult.
 */
public final class SoftTransferHandler {
    /** Tags of the online request's IC data (field 55), as far as the transaction has them. */
    private static final int[] IC_TAGS = {0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02,
            0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x84};

    /**
     * Static, so a pending request outlives the transaction until inputOnlineResult or reset
     * clears it.
     */
    private static boolean awaitingOnline;

    private SoftTransferHandler() {
    }

    static void report(int outcome) {
        ListenerRegistry registry = ListenerRegistry.getInstance();
        switch (outcome) {
            // The approval Intent carries result 0 and cryptogram 9F26 as tcData, and 513 becomes
            // onTransferResult's result.
            case BwKernel.APPROVED: {
                ScriptResultIntent result = new ScriptResultIntent(new Intent());
                result.setResult(0);
                result.setTcData(hex(0x9F26));
                registry.notifyWithArgs(8, 513, result.build());
                break;
            }
            case BwKernel.ONLINE: {
                awaitingOnline = true;
                OnlineAuthRequest request = new OnlineAuthRequest(new Intent());
                TlvBuilder icData = new TlvBuilder();
                // Tags the kernel lacks are skipped, so field 55 holds only the present ones, in
                // IC_TAGS order.
                for (int tag : IC_TAGS) {
                    byte[] v = BwKernel.GetTlvDataFun(tag);
                    if (v != null) {
                        icData.add(new Tlv(new TlvTag(HexUtil.intToBytes(tag)), v));
                    }
                }
                byte[] f55 = icData.toByteArray();
                request.setIcData(HexUtil.toHex(f55, 0, f55.length));
                request.setTcData(hex(0x9F26));
                request.setPan(hex(0x5A));
                request.setCardSeqNum(hex(0x5F34));
                // notifyResult delivers the built Intent as the only argument of onRequestOnline;
                // hex yields null for a missing 5A or 5F34, and that null goes to the setter.
                registry.notifyResult(7, request.build());
                break;
            }
            case BwKernel.DECLINED:
                // A decline shares event 8 with approval but uses 514 and a payload code of -11.
                registry.notifyWithArgs(8, 514, new Intent().putExtra("code", -11));
                break;
            // Any other outcome, including one returned by InputOnlineFun, becomes error event 0
            // with state "PBOC" and the raw outcome as its code.
            default: {
                Intent error = new Intent();
                error.putExtra("state", "PBOC");
                error.putExtra("code", outcome);
                registry.notifyResult(0, error);
                break;
            }
        }
    }

    private static String hex(int tag) {
        byte[] v = BwKernel.GetTlvDataFun(tag);
        return v == null ? null : HexUtil.toHex(v, 0, v.length);
    }

    /** The host's answer {respCode, ...} to the pending online request completes the transaction. */
    public static void inputOnlineResult(Intent response) throws Exception {
        // The flag is cleared before the kernel call, so a second answer to the same request
        // throws even if InputOnlineFun fails.
        if (!awaitingOnline) {
            throw new Exception("No contactless transaction waits for an online result");
        }
        awaitingOnline = false;
        // The host's outcome is reported like the first one, so an approval after going online
        // still arrives as result 513.
        report(BwKernel.InputOnlineFun(new AuthResponse(response).getRespCode()));
    }

    /** Drops a pending online request. */
    public static void reset() {
        awaitingOnline = false;
    }
}
