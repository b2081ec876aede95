/*
 * One shared instance keeps the terminal setup (AIDs, CAPKs, parameters) across transactions,
 * while EmvEnvInit clears the per-transaction tags in data. A transaction runs EmvEnvInit,
 * EmvPreProc, EmvCreateAppList, EmvSelectApp and then the processing steps. Most steps answer -1
 * or -2 until an application is selected, and TSI and TVR bits are set only after EmvCreateAppList
 * has seeded 9B empty and 95 from the card. Each EmvDevDetect or EmvDevRelease bumps a counter, so
 * an older polling thread sees the change and stops without reporting. EmvGetTlvData returns a
 * clone, so callers cannot change kernel state through it.
 */
package com.pos.sdk.emvcore;

import android.util.Log;

import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.sim.SimulatedCard;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the POS SDK's EMV kernel manager: a plain EMV/qPBOC kernel serving the simulated
 * card (com.pos.sdk.sim.SimulatedCard, the file the system property "emv.card" names).
 * Detection reports the card's kind (1 contact, 2 contactless, 4 magnetic, 8 M1) to the registered
 * listeners, or error 1 when the timeout passes with no card. The candidate applications are the
 * card's AIDs that match a loaded terminal AID (exactly, or by prefix when its SelFlag is 0); each
 * processing step answers 0 (the qPBOC record read 80 or 81 when the card's "switch" names the
 * contact or magnetic interface); the card's CID (9F27) decides the first GENERATE AC (TC offline
 * approval 0, ARQC online -31, AAC decline -11; qPBOC 1, 2, 0), and at the second the host's
 * result decides: approved gives the card's "cid2" (default TC), otherwise AAC. Loaded AIDs, CAPKs,
 * terminal parameters and settings are kept and can be read back. Tags read back come from this
 * transaction, then the terminal settings, then the card.
 */
public class PosEmvCoreManager {

    /** Detection events of the kernel. */
    public interface EventListener {
        void onCardDetected(PosEmvCoreManager manager, int event);

        void onInfo(PosEmvCoreManager manager, int type, int code);

        void onError(PosEmvCoreManager manager, int type, int code);
    }

    private static final String TAG = "PosEmvCoreManager";
    private static final PosEmvCoreManager DEFAULT = new PosEmvCoreManager();
    private static final int POLL_MS = 50;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger detection = new AtomicInteger();

    private PosEmvParam termPara = new PosEmvParam();
    private PosTermInfo termInfo = new PosTermInfo();
    private final List<PosEmvAppList> termApps = new ArrayList<>();
    private final List<PosEmvCapk> capks = new ArrayList<>();
    private final List<PosEmvSmCapk> smCapks = new ArrayList<>();
    private byte[] ttq = {0x26, 0x00, 0x00, (byte) 0x80};
    private int transChannel;
    private int termFunc;
    private int cardType;
    private boolean gmSupport;
    private int sequenceCounter;

    // The transaction: tags it set, candidate applications (with the terminal AID each matched)
    private final Map<Integer, byte[]> data = new HashMap<>();
    private final List<PosEmvAppList> candidates = new ArrayList<>();
    private final List<PosEmvAppList> matched = new ArrayList<>();
    private int selected = -1;
    private byte[] cvmRules = new byte[0];
    private int cvmFails;
    private int verifyResult;
    private int gac2P1;
    private byte[] scriptResult;

    public static PosEmvCoreManager getDefault() {
        return DEFAULT;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Starts a new transaction: what the last one left is dropped, the terminal setup stays. */
    public synchronized void EmvEnvInit() {
        data.clear();
        candidates.clear();
        matched.clear();
        selected = -1;
        cvmRules = new byte[0];
        scriptResult = null;
        verifyResult = 0;
    }

    /** Ends a detection in progress; the card is powered down, its data stays readable. */
    public void EmvDevRelease() {
        detection.incrementAndGet();
    }

    /**
     * Polls for a card of the kinds in mode (1 contact, 2 contactless, 4 magnetic) on its own
     * thread and reports it, or error 1 after ms milliseconds (0: no limit). Returns 0.
     */
    public int EmvDevDetect(final int mode, final int ms) {
        final int run = detection.incrementAndGet();
        final long end = System.currentTimeMillis() + ms;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (detection.get() == run) {
                    SimulatedCard card = SimulatedCard.present();
                    if (card != null && card.type != SimulatedCard.M1 && (mode & card.type) != 0) {
                        Log.i(TAG, "card detected: " + card.type);
                        for (EventListener l : listeners) {
                            l.onCardDetected(PosEmvCoreManager.this, card.type);
                        }
                        return;
                    }
                    if (ms > 0 && System.currentTimeMillis() >= end) {
                        for (EventListener l : listeners) {
                            l.onError(PosEmvCoreManager.this, 1, 1);
                        }
                        return;
                    }
                    pause();
                }
            }
        }).start();
        return 0;
    }

    /**
     * One polling round: returns the kind of the card found (4, 1 when in mode; 2 for a
     * contactless card of the types {"picccard-mode":"a,b,m"} names, default a,b; an M1 card
     * answers only to m), or -1 when none answers.
     */
    public int EmvDevDetectExt(int mode, int ms, String options) {
        String types = "a,b";
        try {
            types = new JSONObject(options).optString("picccard-mode", types);
        } catch (Exception e) {
            // no options: the default types
        }
        SimulatedCard card = SimulatedCard.present();
        int found = -1;
        if (card != null && (card.type == SimulatedCard.MAGNETIC || card.type == SimulatedCard.CONTACT)) {
            found = (mode & card.type) != 0 ? card.type : -1;
        } else if (card != null) {
            boolean answers = card.type == SimulatedCard.M1 ? types.contains("m") : types.contains("a") || types.contains("b");
            found = answers ? SimulatedCard.CONTACTLESS : -1;
        }
        if (found < 0) {
            pause();
        }
        return found;
    }

    private static void pause() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Text of magnetic track 1..3 of the card, or null. */
    public byte[] EmvReadMagData(int track) {
        SimulatedCard card = SimulatedCard.present();
        return card == null ? null : card.track(track);
    }

    // ---- terminal setup ----

    public synchronized void EmvDelAllTermSptApp() {
        termApps.clear();
    }

    public synchronized void EmvDelAllCapk() {
        capks.clear();
        smCapks.clear();
    }

    /** Adds a terminal AID, replacing the one with the same AID. */
    public synchronized int EmvAddTermSptApp(PosEmvAppList app) {
        return replaceOrAdd(termApps, app, a -> Arrays.equals(aid(a), aid(app)));
    }

    /** Adds a CA public key, replacing the one with the same RID and index. */
    public synchronized int EmvAddCapk(PosEmvCapk capk) {
        return replaceOrAdd(capks, capk, c -> Arrays.equals(c.RID, capk.RID) && c.KeyID == capk.KeyID);
    }

    public synchronized int EmvAddSmCapk(PosEmvSmCapk capk) {
        return replaceOrAdd(smCapks, capk, c -> Arrays.equals(c.RID, capk.RID) && c.KeyID == capk.KeyID);
    }

    private static <T> int replaceOrAdd(List<T> list, T item, Predicate<T> same) {
        for (int i = 0; i < list.size(); i++) {
            if (same.test(list.get(i))) {
                list.set(i, item);
                return 0;
            }
        }
        list.add(item);
        return 0;
    }

    /** The loaded terminal AIDs, for reading back. */
    public synchronized List<PosEmvAppList> getTermSptApps() {
        return new ArrayList<>(termApps);
    }

    public synchronized List<PosEmvCapk> getCapks() {
        return new ArrayList<>(capks);
    }

    public synchronized List<PosEmvSmCapk> getSmCapks() {
        return new ArrayList<>(smCapks);
    }

    /** A copy of the kernel's terminal parameters. */
    public synchronized PosEmvParam EmvGetTermPara() {
        return termPara.copy();
    }

    public synchronized void EmvSetTermPara(PosEmvParam param) {
        termPara = param.copy();
    }

    public synchronized PosTermInfo EmvGetTermInfo() {
        return termInfo.copy();
    }

    public synchronized void EmvSetTermInfo(PosTermInfo info) {
        termInfo = info.copy();
    }

    public synchronized void EmvSetTransChannel(int channel) {
        transChannel = channel;
    }

    public synchronized void EmvSetTermFunc(int func) {
        termFunc = func;
    }

    public synchronized void EmvSetCardType(int type) {
        cardType = type;
    }

    public synchronized void EmvSetGmSupport(boolean support) {
        gmSupport = support;
    }

    /** The qPBOC terminal transaction qualifiers (9F66). */
    public synchronized byte[] QPbocGetTerminalTransAttr() {
        return ttq.clone();
    }

    public synchronized void QPbocSetTerminalTransAttr(byte[] attr) {
        ttq = attr.clone();
    }

    public synchronized void EmvSetTlvData(int tag, byte[] value, int len) {
        data.put(tag & 0xFFFF, Arrays.copyOf(value, len));
    }

    // ---- transaction ----

    /** Tag value: set in this transaction, else a terminal setting, else the card's; null if none. */
    public synchronized byte[] EmvGetTlvData(int tag) {
        int t = tag & 0xFFFF;
        byte[] v = data.containsKey(t) ? data.get(t) : terminalTag(t);
        SimulatedCard card = SimulatedCard.present();
        if (v == null && card != null) {
            v = card.tag(t);
        }
        return v == null ? null : v.clone();
    }

    private byte[] terminalTag(int t) {
        switch (t) {
            case 0x9F1A: return termPara.CountryCode;
            case 0x5F2A: return termPara.TransCurrCode;
            case 0x5F36: return new byte[]{termPara.TransCurrExp};
            case 0x9F33: return termPara.Capability;
            case 0x9F40: return termPara.ExCapability;
            case 0x9F35: return new byte[]{termPara.TerminalType};
            case 0x9F1C: return termPara.TermId;
            case 0x9F16: return termPara.MerchId;
            case 0x9F15: return termPara.MerchCateCode;
            case 0x9F4E: return untilZero(termPara.MerchName);
            case 0x9F66: return ttq;
            // transaction type: cash 01, cashback 09, goods and services 00, others as set
            case 0x9C: {
                int type = termInfo.bTransType;
                return new byte[]{(byte) (type == 2 || type == 4 ? 0x00 : type == 8 ? 0x09 : type)};
            }
            default: return null;
        }
    }

    private static byte[] untilZero(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return Arrays.copyOf(b, n);
    }

    public synchronized void EmvInputAmt(String amount, String otherAmount) {
        putAmount(0x9F02, amount);
        putAmount(0x9F03, otherAmount);
    }

    public synchronized void EmvInputAmt(String amount, byte[] otherAmount) {
        putAmount(0x9F02, amount);
        data.put(0x9F03, otherAmount != null ? otherAmount.clone() : bcd(0));
    }

    private void putAmount(int tag, String amount) {
        String digits = amount == null ? "" : amount.replaceAll("[^0-9]", "");
        data.put(tag, bcd(digits.isEmpty() ? 0 : Long.parseLong(digits)));
    }

    private static byte[] bcd(long value) {
        byte[] out = new byte[6];
        for (int i = 5; i >= 0; i--) {
            out[i] = (byte) ((value / 10 % 10) << 4 | value % 10);
            value /= 100;
        }
        return out;
    }

    /** Transaction set-up: amount, date, time, unpredictable number, sequence counter. */
    public synchronized int EmvPreProc(String amount) {
        if (amount != null) {
            putAmount(0x9F02, amount);
        }
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        data.put(0x9A, SimulatedCard.hex(now.substring(0, 6)));
        data.put(0x9F21, SimulatedCard.hex(now.substring(6)));
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        data.put(0x9F37, un);
        data.put(0x9F41, SimulatedCard.hex(String.format("%08d", ++sequenceCounter)));
        return 0;
    }

    /**
     * Builds the candidate list from the card's AIDs that a terminal AID matches; -1 without a
     * chip card, -6 when no application matches, 0 otherwise.
     */
    public synchronized int EmvCreateAppList(int forLog) {
        candidates.clear();
        matched.clear();
        selected = -1;
        SimulatedCard card = SimulatedCard.present();
        if (card == null || (card.type != SimulatedCard.CONTACT && card.type != SimulatedCard.CONTACTLESS)) {
            return -1;
        }
        byte[] tvr = card.tag(0x95);
        data.put(0x95, tvr != null && tvr.length == 5 ? tvr : new byte[5]);
        data.put(0x9B, new byte[2]);
        for (int i = 0; i < card.appCount(); i++) {
            byte[] aid = card.aid(i);
            for (PosEmvAppList term : termApps) {
                byte[] t = aid(term);
                boolean match = Arrays.equals(aid, t)
                        || term.SelFlag == 0 && t.length > 0 && aid.length > t.length && Arrays.equals(Arrays.copyOf(aid, t.length), t);
                if (match) {
                    PosEmvAppList app = new PosEmvAppList();
                    System.arraycopy(aid, 0, app.AID, 0, aid.length);
                    app.AidLen = (byte) aid.length;
                    byte[] label = card.label(i);
                    System.arraycopy(label, 0, app.AppName, 0, Math.min(label.length, app.AppName.length - 1));
                    candidates.add(app);
                    matched.add(term);
                    break;
                }
            }
        }
        return candidates.isEmpty() ? -6 : 0;
    }

    private static byte[] aid(PosEmvAppList app) {
        return Arrays.copyOf(app.AID, app.AidLen & 0xFF);
    }

    public synchronized int EmvGetAppListNum() {
        return candidates.size();
    }

    public synchronized PosEmvAppList[] EmvGetReadyAppList() {
        return candidates.toArray(new PosEmvAppList[0]);
    }

    public synchronized String EmvGetAppName(int index) {
        if (index < 0 || index >= candidates.size()) {
            return null;
        }
        return new String(untilZero(candidates.get(index).AppName), Charset.forName("GBK"));
    }

    /** Selects candidate index (from 0): its AID becomes 4F, 84 and 9F06, its label 50. */
    public synchronized int EmvSelectApp(int index, int option) {
        if (index < 0 || index >= candidates.size()) {
            return -1;
        }
        selected = index;
        PosEmvAppList app = candidates.get(index);
        byte[] aid = aid(app);
        data.put(0x4F, aid);
        data.put(0x84, aid);
        data.put(0x9F06, aid);
        data.put(0x50, untilZero(app.AppName));
        return 0;
    }

    public int EmvSelectAppForLog(int index, int forLog, int option) {
        return EmvSelectApp(index, option);
    }

    public int PiccSelectAppNoGPO(int index) {
        return EmvSelectApp(index, 0);
    }

    private synchronized int selectedOr(int ok) {
        return selected < 0 ? -1 : ok;
    }

    private void tsi(int bit) {
        byte[] tsi = data.get(0x9B);
        if (tsi != null) {
            tsi[0] |= bit;
        }
    }

    private void tvr(int index, int bit) {
        byte[] tvr = data.get(0x95);
        if (tvr != null) {
            tvr[index] |= bit;
        }
    }

    public int EmvGetProcOpt() {
        return selectedOr(0);
    }

    public int EmvReadRecordData() {
        return selectedOr(0);
    }

    public synchronized int EmvCardAuth() {
        tsi(0x80);
        return selectedOr(0);
    }

    public int EmvProcRestric() {
        return selectedOr(0);
    }

    public int EmvCheckException() {
        return 0;
    }

    /** The card's CVM methods (8E, low 6 bits of each rule) into out, the rest 0. */
    public synchronized void EmvGetCvmList(byte[] out) {
        byte[] list = EmvGetTlvData(0x8E);
        cvmRules = list == null || list.length < 10 ? new byte[0] : Arrays.copyOfRange(list, 8, list.length - list.length % 2);
        cvmFails = 0;
        verifyResult = 0;
        Arrays.fill(out, (byte) 0);
        for (int i = 0; 2 * i < cvmRules.length && i < out.length; i++) {
            out[i] = (byte) (cvmRules[2 * i] & 0x3F);
        }
    }

    public synchronized void EmvSetPlainVerifyResult(int result) {
        verifyResult = result;
    }

    public synchronized void EmvSetOnlinePinResult(int result) {
        verifyResult = result;
    }

    public synchronized void EmvSetEncryPinResult(int result) {
        verifyResult = result;
    }

    public synchronized void EmvSetCertVerifyResult(int result) {
        verifyResult = result;
    }

    /** The card's PIN try counter (9F17), -1 when it has none. */
    public int EmvCheckPinCnt() {
        SimulatedCard card = SimulatedCard.present();
        return card == null ? -1 : (int) card.number(0x9F17, false);
    }

    /** 0 when the card has a PIN encipherment or ICC public key (9F2D, 9F46), -1 otherwise. */
    public int EmvGetIccRsaPinKey(PedRsaPinKey key) {
        return EmvGetTlvData(0x9F2D) != null || EmvGetTlvData(0x9F46) != null ? 0 : -1;
    }

    /**
     * Completes the current CVM with the result set for it. 0, and -4 (the app's mark for a PIN
     * taken at the PIN pad: this kernel has no PIN pad and takes the PIN as entered) succeed and
     * answer 0. Another result fails the method: -99 while further rules remain, else 0 with
     * "cardholder verification was not successful" in the TVR.
     */
    public synchronized int EmvDoHolderVerify() {
        int result = verifyResult;
        verifyResult = 0;
        int rules = cvmRules.length / 2;
        int rule = Math.min(cvmFails, Math.max(rules - 1, 0));
        byte method = rules == 0 ? 0x3F : cvmRules[2 * rule];
        byte condition = rules == 0 ? 0 : cvmRules[2 * rule + 1];
        tsi(0x40);
        if (result == 0 || result == -4) {
            data.put(0x9F34, new byte[]{method, condition, 0x02});
            return 0;
        }
        if (result == -22) {
            tvr(2, 0x20);
        }
        if (++cvmFails < rules) {
            return -99;
        }
        tvr(2, 0x80);
        data.put(0x9F34, new byte[]{method, condition, 0x01});
        return 0;
    }

    /** Terminal risk management: an amount above the application's floor limit marks the TVR. */
    public synchronized int EmvRiskManagement() {
        tsi(0x08);
        byte[] amount = data.get(0x9F02);
        if (selected >= 0 && amount != null) {
            long floor = matched.get(selected).FloorLimit;
            if (Long.parseLong(com.pos.sdk.utils.PosUtils.bytesToHexString(amount)) > floor) {
                tvr(3, 0x80);
            }
        }
        return 0;
    }

    /** First GENERATE AC: the card's CID answers TC 0, ARQC -31, AAC -11. */
    public synchronized int EmvTransProc() {
        SimulatedCard card = SimulatedCard.present();
        if (card == null || selected < 0) {
            return -2;
        }
        int cid = card.cid();
        data.put(0x9F27, new byte[]{(byte) cid});
        tsi(0x20);
        switch (cid & 0xC0) {
            case 0x40: return 0;
            case 0x80: return -31;
            case 0x00: return -11;
            default: return -9;
        }
    }

    public synchronized void EmvGetP1OfGac2(int onlineResult) {
        gac2P1 = onlineResult;
    }

    /**
     * Online completion and the second GENERATE AC. onlineResult 0 is the host's approval: the
     * card then gives its "cid2" (default TC), otherwise AAC; answers 0 for TC, -11 otherwise.
     * The response code becomes 8A, the ARPC 91, and the 71/72 issuer scripts are run, their
     * results (20 and the script ID from 9F18 each) kept for EmvGetScriptResult and DF31.
     */
    public synchronized int EmvOnlineTrans(int onlineResult, byte[] rspCode, byte[] x, int xLen,
                                           byte[] arpc, int arpcLen, byte[] script, int scriptLen) {
        SimulatedCard card = SimulatedCard.present();
        if (card == null || selected < 0) {
            return -2;
        }
        if (rspCode != null) {
            data.put(0x8A, rspCode.clone());
        }
        if (arpc != null && arpcLen > 0) {
            data.put(0x91, Arrays.copyOf(arpc, arpcLen));
            tsi(0x10);
        }
        byte[] results = script == null ? new byte[0] : runScripts(Arrays.copyOf(script, scriptLen));
        if (results.length > 0) {
            scriptResult = results;
            data.put(0xDF31, results);
            tsi(0x04);
        }
        int cid = onlineResult == 0 ? card.cid2() : 0x00;
        data.put(0x9F27, new byte[]{(byte) cid});
        data.put(0x9F26, cryptogram());
        return (cid & 0xC0) == 0x40 ? 0 : -11;
    }

    /** A new application cryptogram from the old one, the response code and the unpredictable number. */
    private byte[] cryptogram() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            for (int t : new int[]{0x9F26, 0x8A, 0x9F37}) {
                byte[] v = EmvGetTlvData(t);
                if (v != null) {
                    sha.update(v);
                }
            }
            return Arrays.copyOf(sha.digest(), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] runScripts(byte[] s) {
        List<Byte> out = new ArrayList<>();
        int i = 0;
        while (i + 2 <= s.length) {
            int tag = s[i] & 0xFF;
            int len = s[i + 1] & 0xFF;
            int start = i + 2;
            if (len == 0x81 && start < s.length) {
                len = s[start++] & 0xFF;
            }
            int end = Math.min(start + len, s.length);
            if (tag == 0x71 || tag == 0x72) {
                byte[] id = new byte[4];
                for (int j = start; j + 6 <= end; j++) {
                    if ((s[j] & 0xFF) == 0x9F && s[j + 1] == 0x18 && s[j + 2] == 4) {
                        id = Arrays.copyOfRange(s, j + 3, j + 7);
                        break;
                    }
                }
                out.add((byte) 0x20);
                for (byte b : id) {
                    out.add(b);
                }
            }
            i = end;
        }
        byte[] r = new byte[out.size()];
        for (int k = 0; k < r.length; k++) {
            r[k] = out.get(k);
        }
        return r;
    }

    /** Results of the issuer scripts run at the last online completion, or null. */
    public synchronized byte[] EmvGetScriptResult() {
        return scriptResult == null ? null : scriptResult.clone();
    }

    /** The card's electronic cash balance (9F79) in minor units, -1 when it has none. */
    public int EmvReadEcBalance() {
        return (int) QPbocGetAvailableOffSpdAmt();
    }

    /** The card's log record index (from 1), or null. */
    public String EmvReadCardLog(int index) {
        SimulatedCard card = SimulatedCard.present();
        return card == null ? null : card.log(index);
    }

    // ---- qPBOC ----

    public int QPbocTerminalProcess() {
        return selectedOr(-70008);
    }

    /** The card's CID answers TC 1, ARQC 2, AAC 0. */
    public synchronized int QPbocTrans() {
        int ret = EmvTransProc();
        return ret == 0 ? 1 : ret == -31 ? 2 : ret == -11 ? 0 : ret;
    }

    public synchronized int QPbocDoCvm() {
        tsi(0x40);
        return 0;
    }

    /**
     * 0; 80 or 81 when the card's records send the holder to another interface ("switch" in its
     * file: contact or magnetic).
     */
    public int QPbocReadRecordData() {
        SimulatedCard card = SimulatedCard.present();
        String other = card == null ? null : card.setting("switch");
        return selectedOr("contact".equals(other) ? 80 : "magnetic".equals(other) ? 81 : 0);
    }

    public int QPbocReadPanByReadRecord() {
        return selectedOr(0);
    }

    public synchronized int QPbocFdda() {
        tsi(0x80);
        return 0;
    }

    /** A failed offline path may go online: -70010. */
    public int QPbocIfOffToOnline() {
        return -70010;
    }

    public long QPbocGetAvailableOffSpdAmt() {
        SimulatedCard card = SimulatedCard.present();
        return card == null ? -1 : card.number(0x9F79, true);
    }

    // ---- other ----

    /**
     * Converts the picture to a bilevel image: this stand-in writes it as PBM (P4, 1 bit a pixel,
     * dark pixels set) in place of JBIG. 0 on success, -1 when the input is not a picture.
     */
    public int EmvCompressToJbg(String picture, String out) {
        try {
            BufferedImage img = ImageIO.read(new File(picture));
            if (img == null) {
                return -1;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(("P4\n" + w + " " + h + "\n").getBytes());
                byte[] row = new byte[(w + 7) / 8];
                for (int y = 0; y < h; y++) {
                    Arrays.fill(row, (byte) 0);
                    for (int x = 0; x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        int grey = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
                        if (grey < 128) {
                            row[x / 8] |= 0x80 >> (x % 8);
                        }
                    }
                    os.write(row);
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
