/*
 * Runs a contactless card payment, balance query or card-log query against one shared EMV kernel
 * and reports each outcome through ListenerRegistry. getInstance must run first: it sets the
 * static appContext, creates the singleton and initialises emvCore, and every other method reads
 * these. doPreProc writes terminal attributes, parameters and the amount.
 * doQPbocFlowWithoutHandler and doSimpleFlow then call doQpbocTrans to build and check the
 * application list and select an application, followed by terminal processing, the kernel
 * transaction, record reading and FDDA. Steps that finish later are posted as message codes to a
 * main-looper handler, whose cases chain into one another and mostly end at message 1, which
 * releases the device and beeps on errors. setF55Bill and buildReverseF55 pack kernel tags into
 * TLV byte arrays, and the field55 block feeds the online request, card info and success reports.
 */
package app.cardsearch;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.model.ApduResult;
import app.model.AuthResponse;
import app.model.BalanceIntent;
import app.model.CardInfoWriter;
import app.model.CardResultIntent;
import app.model.ModeFlags;
import app.model.OnlineAuthRequest;
import app.model.PosCapabilities;
import app.model.RecordIntent;
import app.model.ScriptResultIntent;

import app.device.ServiceManager;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import app.util.AppConfig;
import app.util.BcdCodec;
import app.util.ByteUtil;
import app.util.HexUtil;
import app.util.LogFormatter;
import app.util.TrackParser;
import app.util.TransCleanup;

import i18n.StringResolver;
import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QPbocActivity {

    /**
     * Static, so the handler, both flows and setF55Bill all read the same current transaction
     * through currentTran. getInstance fills it only while it is still null, and setAppContext or
     * init replace it outright.
     */
    private static AppConfig appContext;

    /**
     * True for an ordinary payment and false while currentTran is in state 280 or 281.
     * doQpbocTrans reads it only when queryMode is 0: false selects with PiccSelectAppNoGPO and
     * true with EmvSelectApp.
     */
    private static boolean normalFlow = true;


    /**
     * Both flows reset it to 0 and set it to 1 only for state 281. It is passed to
     * EmvCreateAppList, and any non-zero value makes doQpbocTrans select the application with
     * EmvSelectAppForLog.
     */
    private static int queryMode;

    /**
     * Fetched lazily in handler cases 10, 14 and 15. Each of these gives it the current kernel
     * with setEmvManager before posting a message to its handler.
     */
    private PbocTransaction pbocTransaction;
    /**
     * Zeroed by every doPreProc call. doQPbocFlowWithoutHandler tests the old value before
     * incrementing it. The retry it guards also clears debitCreditSupport, so that retry branch
     * cannot run again while the flag stays false.
     */
    int retryCount;

    /**
     * Holds the last TLV block built by setF55Bill. data is the exact-length byte array and code
     * is its byte count, so readers pass code as the hex length. It stays null until setF55Bill
     * succeeds, and handler cases 2 and 21 and the offline success path dereference it.
     */
    ApduResult field55;
    /**
     * Bound to the main looper in the constructor. The flows post the next step here by message
     * code, and cases post further codes to themselves, so the steps of one transaction run one at
     * a time in queue order.
     */
    private Handler handler;
    /**
     * Read only in case 8, where AuthResponse takes the response code from it. The constructor
     * sets it to null.
     */
    private Intent intent;

    /**
     * Singleton, created on the first getInstance call.
     */
    private static QPbocActivity instance;

    /**
     * Public and static, so every user of the class shares the same kernel. getInstance creates it
     * and calls EmvEnvInit once. The two flows repeat that step only if it is still null when a
     * query starts.
     */
    public static PosEmvCoreManager emvCore;


    /**
     * Each msgN field holds the number in its name, and msg10Alt also holds 10. The handler
     * compares msg.what against literal numbers, so changing these fields does not change routing.
     */
    final int msg23;

    /**
     * A second main-looper handler, used only to post ledOffTask 750 ms after a balance result or
     * an offline success.
     */
    Handler uiHandler;
    private final int msg22;

    /**
     * Reset to 0 when a log query starts and printed by case 22. readCardLogs counts records with
     * its own loop index.
     */
    private int logIndex;

    private final int msg21;

    private final int msg20;

    private final int msg15;

    private final int msg14;

    private final int msg13;

    final int msg12;

    private final int msg11;

    /**
     * Set true by case 2, by case 12 and by the -5 branch of message 0. Case 7 reads it to choose
     * between the online request of message 21 and the PIN outcome.
     */
    public boolean needOnline ;

    private final int msg10;

    private final int msg9;

    private final int msg8;

    private final int msg7;

    final int msg10Alt;

    private final int msg6;

    private final int msg5;

    private final int msg4;

    private final int msg3;

    private final int msg2;

    final int msg1;

    /**
     * Switches an LED off through setLed(112, false). It is posted on uiHandler with a 750 ms
     * delay, so the light stays on briefly after a result.
     */
    Runnable ledOffTask;

    /**
     * Static card-result holder, rebuilt in case 2 from kernel tags and track 2 before its intent
     * goes out with event 64257. It keeps the last card's data until the next case 2 replaces it.
     */
    public static CardResultIntent cardInfo;

    /**
     * Replaced on each doSimpleFlow call and filled with the PAN, masked PAN, raw track 2 hex,
     * sequence number and expiry that the flow reads.
     */
    public static CardInfoWriter cardWriter;

    /**
     * Needs AppConfig.getInstance().context to be set already, because both handlers are bound to
     * that context's main looper. retryCount, logIndex, needOnline, intent and field55 all start
     * cleared.
     */
    public QPbocActivity() {
        this.msg23 = 23;
        this.uiHandler = new Handler(AppConfig.getInstance().context.getMainLooper());
        this.msg22 = 22;
        this.msg21 = 21;
        this.msg20 = 20;
        this.msg15 = 15;
        this.msg14 = 14;
        this.msg13 = 13;
        this.msg12 = 12;
        this.msg11 = 11;
        this.needOnline = false;
        this.msg10 = 10;
        this.msg10Alt = 10;
        this.msg9 = 9;
        this.msg8 = 8;
        this.msg7 = 7;
        this.msg6 = 6;
        this.msg5 = 5;
        this.msg4 = 4;
        this.msg3 = 3;
        this.msg2 = 2;
        this.msg1 = 1;
        this.pbocTransaction = null;
        this.needOnline = false;
        this.logIndex = 0;
        this.retryCount = 0;
        this.field55 = null;
        // Drives the contactless transaction steps by message code.
        this.handler = new Handler(AppConfig.getInstance().context.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                PosAccessoryManager posAccessoryManager = PosAccessoryManager.getDefault();
                try {
                    // Message 0 skips both branches below and falls through to the result-code
                    // mapping after this if block. Message 1 takes the else branch, which releases
                    // the device. Every other code goes through the switch, and an unknown code
                    // does nothing.
                    int i = msg.what;
                    if (i != 0) {
                        if (i != 1) {
                            switch (i) {
                                // Reached from doQPbocFlowWithoutHandler, which stores the return
                                // of QPbocTerminalProcess as the result code before posting
                                // message 4.
                                case 4: {
                                    Logger.debug(getClass(), "TODOTERMPROCES");
                                    // The result code is copied into the error code before any
                                    // branch, so the -70009 and -70008 hand-offs also leave it
                                    // set.
                                    int failureCode = appContext.currentTran.getResultCode();
                                    appContext.currentTran.setErrorCode(failureCode);
                                    switch (failureCode) {
                                        // -70009 hands over to PbocTransaction through message 10.
                                        // -70008 goes on to message 9, which reads the same result
                                        // code. Any other code is reported through message 11.
                                        case -70009:
                                            QPbocActivity.this.handler.sendEmptyMessage(10);
                                            return;
                                        case -70008:
                                            QPbocActivity.this.handler.sendEmptyMessage(9);
                                            return;
                                        default:
                                            appContext.currentTran.setErrorMessage("Transaction failure");
                                            emvCore.EmvDevRelease();
                                            QPbocActivity.this.handler.sendEmptyMessage(11);
                                            return;
                                    }
                                }
                                // Reached from case 9's AC_TC branch after records were read
                                // cleanly. It reads the stored result code and does not call the
                                // kernel's FDDA.
                                case 5: {
                                    Logger.debug(getClass(), "TODOFDDA");
                                    int fddaResult = appContext.currentTran.getResultCode();
                                    Logger.debug(getClass(), "QPbocFdda return: " + fddaResult);
                                    if (fddaResult == 0) {
                                        emvCore.QPbocGetAvailableOffSpdAmt();
                                        // Whether a signature is required depends on whether the
                                        // kernel holds tag -24716. The success path of
                                        // doQPbocFlowWithoutHandler uses the same test.
                                        appContext.currentTran.setSignatureRequired(emvCore.EmvGetTlvData(-24716) != null);
                                        appContext.currentTran.setErrorMessage("Trade success");
                                        appContext.currentTran.setErrorCode(0);
                                        QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 0L);
                                        return;
                                    }
                                    // Any non-zero result goes to message 12, where
                                    // QPbocIfOffToOnline decides between going online, a kernel
                                    // error and a decline.
                                    QPbocActivity.this.handler.sendEmptyMessageDelayed(12, 0L);
                                    return;
                                }
                                // Reports success without the FDDA check. It releases the device,
                                // records success, queries the offline amount and finishes through
                                // message 1 after 10 ms.
                                case 6:
                                    emvCore.EmvDevRelease();
                                    appContext.currentTran.setErrorMessage("Trade success");
                                    appContext.currentTran.setErrorCode(0);
                                    emvCore.QPbocGetAvailableOffSpdAmt();
                                    QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                    return;
                                case 7: {
                                    int cvmRet = emvCore.QPbocDoCvm();
                                    Logger.debug(getClass(), "TODOCVM");
                                    Logger.debug(getClass(), "ret = " + cvmRet);
                                    try {
                                        // Storing the last error code is wrapped in its own try,
                                        // so a failing service lookup only prints a trace and
                                        // routing continues. Every kernel step in this class
                                        // stores its code the same way.
                                        ServiceManager.getInstence().getPboc().setLastErrCode(cvmRet);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Example: cvmRet 0 with needOnline false goes to message 21
                                    // for the online request. cvmRet -70005, or any value once
                                    // needOnline is true, falls through. There a non-negative
                                    // value raises event 6 with TRUE and 3, and a negative one is
                                    // reported as a PIN failure under state PBOC.
                                    if (cvmRet != -70005 && !QPbocActivity.this.needOnline) {
                                        QPbocActivity.this.handler.sendEmptyMessage(21);
                                        return;
                                    }
                                    if (cvmRet >= 0) {
                                        ListenerRegistry.getInstance().notifyEvent(6, Boolean.TRUE, 3);
                                        return;
                                    }
                                    Logger.error(getClass(), "输入联机pin失败");
                                    Logger.error(getClass(), "Enter the online pin failed");
                                    Intent pinIntent = new Intent();
                                    pinIntent.putExtra("state", "PBOC");
                                    pinIntent.putExtra("code", cvmRet);
                                    ListenerRegistry.getInstance().notifyResult(0, pinIntent);
                                    return;
                                }
                                // Runs after an online response. It normalises the response code,
                                // reports approval as event 513 with TC, script and reversal data,
                                // or any other outcome as event 516, and finishes through message
                                // 1 in both cases.
                                case 8: {
                                    Logger.debug(getClass(), "TOSENDFINALREQ");
                                    String code = new AuthResponse(QPbocActivity.this.intent).getRespCode();
                                    Logger.debug(getClass(), "PosRspCode = " + code);
                                    Logger.debug(getClass(), "联机后处理---1");
                                    Logger.debug(getClass(), "Online post-processing---1");
                                    // Codes 00, 10, 11, A2, A4, A5 and A6 are all rewritten to the
                                    // "00" literal. "01" only reads tag 90 and keeps its value, so
                                    // it ends in event 516 like any other code.
                                    if ("01".equals(code)) {
                                        byte[] panRaw = emvCore.EmvGetTlvData(90);
                                        new String(panRaw, 0, panRaw.length);
                                    } else if ("00".equals(code) || "10".equals(code) || "11".equals(code) || "A2".equals(code) || "A4".equals(code) || "A5".equals(code) || "A6".equals(code)) {
                                        code = "00";
                                    }
                                    // The available offline amount is divided by 100.0 for the
                                    // message, so 12345 is shown as 123.45yuan. A return of -1
                                    // marks a failed query and sets error code -1 instead.
                                    long availOffline2 = emvCore.QPbocGetAvailableOffSpdAmt();
                                    if (availOffline2 != -1) {
                                        appContext.currentTran.setErrorMessage("Online post-processing:" + (availOffline2 / 100.0d) + "yuan");
                                        appContext.currentTran.setErrorCode(0);
                                    } else {
                                        appContext.currentTran.setErrorMessage("Obtain the available offline cancellation balance failed");
                                        appContext.currentTran.setErrorCode(-1);
                                    }
                                    // Approved codes were all replaced by the "00" literal above.
                                    if (code == "00") {
                                        // Each tag is turned into hex, except tags 80 and -223,
                                        // which are decoded as GBK text. A missing tag leaves its
                                        // extra null.
                                        byte[] tvrRaw = emvCore.EmvGetTlvData(149);
                                        String tvr = tvrRaw != null ? HexUtil.toHex(tvrRaw, 0, tvrRaw.length) : null;
                                        byte[] tsiRaw = emvCore.EmvGetTlvData(155);
                                        String tsi = tsiRaw != null ? HexUtil.toHex(tsiRaw, 0, tsiRaw.length) : null;
                                        byte[] tcRaw = emvCore.EmvGetTlvData(-24794);
                                        String tc = tcRaw != null ? HexUtil.toHex(tcRaw, 0, tcRaw.length) : null;
                                        byte[] aidRaw = emvCore.EmvGetTlvData(132);
                                        String aid = aidRaw != null ? HexUtil.toHex(aidRaw, 0, aidRaw.length) : null;
                                        byte[] atcRaw = emvCore.EmvGetTlvData(-24778);
                                        String atc = atcRaw != null ? HexUtil.toHex(atcRaw, 0, atcRaw.length) : null;
                                        byte[] appLabelRaw = emvCore.EmvGetTlvData(80);
                                        String appLabel = null;
                                        if (appLabelRaw != null) {
                                            try {
                                                appLabel = new String(appLabelRaw, "GBK");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        byte[] apnRaw = emvCore.EmvGetTlvData(-223);
                                        String apn = null;
                                        if (apnRaw != null) {
                                            try {
                                                apn = new String(apnRaw, "GBK");
                                            } catch (UnsupportedEncodingException e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                        byte[] iadRaw = emvCore.EmvGetTlvData(-24816);
                                        String iad = iadRaw != null ? HexUtil.toHex(iadRaw, 0, iadRaw.length) : null;
                                        byte[] aipRaw = emvCore.EmvGetTlvData(130);
                                        String aip = aipRaw != null ? HexUtil.toHex(aipRaw, 0, aipRaw.length) : null;
                                        byte[] csnRaw = emvCore.EmvGetTlvData(24372);
                                        String csn = csnRaw != null ? HexUtil.toHex(csnRaw, 0, csnRaw.length) : null;
                                        byte[] unprNumRaw = emvCore.EmvGetTlvData(-24777);
                                        String unprNum = unprNumRaw != null ? HexUtil.toHex(unprNumRaw, 0, unprNumRaw.length) : null;
                                        byte[] cvmrRaw = emvCore.EmvGetTlvData(-24780);
                                        String cvmr = cvmrRaw != null ? HexUtil.toHex(cvmrRaw, 0, cvmrRaw.length) : null;
                                        byte[] termCapRaw = emvCore.EmvGetTlvData(-24781);
                                        String termCap = termCapRaw != null ? HexUtil.toHex(termCapRaw, 0, termCapRaw.length) : null;
                                        Intent cardData = new Intent();
                                        cardData.putExtra("TC", tc);
                                        cardData.putExtra("TVR", tvr);
                                        cardData.putExtra("AID", aid);
                                        cardData.putExtra("ATC", atc);
                                        cardData.putExtra("TSI", tsi);
                                        cardData.putExtra("APP_LABEL", appLabel);
                                        cardData.putExtra("APN", apn);
                                        cardData.putExtra("IAD", iad);
                                        cardData.putExtra("AIP", aip);
                                        cardData.putExtra("CSN", csn);
                                        cardData.putExtra("Unpr Num", unprNum);
                                        cardData.putExtra("CVMR", cvmr);
                                        cardData.putExtra("Term Cap", termCap);
                                        // The script result starts with result 0 and the card
                                        // data. TC, issuer script and reversal data are added only
                                        // when they are available.
                                        ScriptResultIntent scriptResultIntent = new ScriptResultIntent(cardData);
                                        scriptResultIntent.setResult(0);
                                        byte[] outData = emvCore.EmvGetTlvData(-24794);
                                        if (outData != null) {
                                            Logger.debug(getClass(), "0x9F26[outdata]:" + outData);
                                            // Only the first 8 bytes of the cryptogram tag are
                                            // turned into hex, which gives 16 characters.
                                            scriptResultIntent.setTcData(HexUtil.toHex(outData, 0, 8));
                                        }
                                        Logger.debug(getClass(), "[getIssuerScript]:" + appContext.currentTran.getIssuerScript());
                                        // The issuer script comes from currentTran, not from the
                                        // kernel, and is left out when null.
                                        if (appContext.currentTran.getIssuerScript() != null) {
                                            scriptResultIntent.setScriptData(HexUtil.toHex(appContext.currentTran.getIssuerScript(), 0, appContext.currentTran.getIssuerScript().length));
                                        }
                                        Logger.debug(getClass(), "onTransactionResult----11");
                                        Logger.debug(getClass(), "onTransactionResult----22");
                                        // buildReverseF55 packs tag 149 without a null test and
                                        // adds tags -24802 and -24816 only when present. Here its
                                        // bytes are sent as plain hex.
                                        byte[] revers55 = QPbocActivity.this.buildReverseF55();
                                        Logger.debug(getClass(), "onTransactionResult----33");
                                        scriptResultIntent.setReversalData(HexUtil.toHex(revers55, 0, revers55.length));
                                        Logger.debug(getClass(), "onTransactionResult----44");
                                        ListenerRegistry.getInstance().notifyEvent(8, 513, scriptResultIntent.getIntent());
                                    } else {
                                        ListenerRegistry.getInstance().notifyEvent(8, 516, null);
                                    }
                                    // Both outcomes finish through message 1 after 10 ms. That
                                    // message releases the device and beeps when the last error
                                    // code is negative.
                                    QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                    return;
                                }
                                // Reached with sequence 9 from either flow, or from message 0 with
                                // result 2. Query states are checked before the result code, so a
                                // balance query (280) or log query (281) never reaches the errCode
                                // switch.
                                case 9: {
                                    Logger.debug(getClass(), "TODOQPBOCTRANS");
                                    int errCode = appContext.currentTran.getResultCode();
                                    if (appContext.currentTran.getState() == 280) {
                                        QPbocActivity.this.handler.sendEmptyMessage(20);
                                        return;
                                    } else if (appContext.currentTran.getState() == 281) {
                                        QPbocActivity.this.handler.sendEmptyMessage(22);
                                        return;
                                    }
                                    switch (errCode) {
                                        // 0 is a decline: the device is released, the rejection is
                                        // recorded and reported as result 514, and message 1
                                        // follows.
                                        case 0: {
                                            emvCore.EmvDevRelease();
                                            Logger.debug(getClass(), "trans denil");
                                            long availOffline3 = emvCore.QPbocGetAvailableOffSpdAmt();
                                            if (availOffline3 != -1) {
                                                Logger.debug(QPbocActivity.class, "可用脱机消余额: " + availOffline3);
                                            }
                                            Logger.debug(QPbocActivity.class, "The unbalance can be used offline: " + availOffline3);
                                            appContext.currentTran.setErrorMessage("Transaction rejection");
                                            appContext.currentTran.setErrorCode(-1);
                                            ListenerRegistry.getInstance().notifyEvent(8, 514,
                                                    new Intent().putExtra("code", appContext.currentTran.getLastErrCode()));
                                            QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                            return;
                                        }
                                        // Offline approval. CVM and record reading run again and
                                        // the device is released. The record-read return then
                                        // picks the next step: 80 goes to message 14, 81 to
                                        // message 15, 0 to message 5 after a beep, and anything
                                        // else to a failure finished through message 1.
                                        case 1: {
                                            Logger.debug(getClass(), "AC_TC");
                                            emvCore.QPbocDoCvm();
                                            int readRet = emvCore.QPbocReadRecordData();
                                            emvCore.EmvDevRelease();
                                            Logger.debug(getClass(), "QPbocReadRecordData return :" + readRet);
                                            try {
                                                ServiceManager.getInstence().getPboc().setLastErrCode(readRet);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (readRet == 80) {
                                                QPbocActivity.this.handler.sendEmptyMessageDelayed(14, 10L);
                                                return;
                                            }
                                            if (readRet == 81) {
                                                QPbocActivity.this.handler.sendEmptyMessageDelayed(15, 10L);
                                                return;
                                            }
                                            if (readRet == 0) {
                                                posAccessoryManager.setBeep(true, 1500, 500);
                                                Logger.debug(getClass(), "请移卡 TC");
                                                Logger.debug(getClass(), "Please move the card TC");
                                                QPbocActivity.this.handler.sendEmptyMessageDelayed(5, 10L);
                                                return;
                                            }
                                            // The resolved text overwrites the plain message set
                                            // just before it, so only the localized string
                                            // remains.
                                            appContext.currentTran.setErrorMessage("Transaction failure");
                                            appContext.currentTran.setErrorMessage(StringResolver.getInstance().resolve("交易失败", "Transaction failure"));
                                            appContext.currentTran.setErrorCode(-1);
                                            QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                            return;
                                        }
                                        // Card asks for online authorisation. This builds field
                                        // 55, the card tags and track 2 details into the static
                                        // cardInfo and raises event 64257. No follow-up message is
                                        // posted from this branch.
                                        case 2: {
                                            Logger.debug(getClass(), "请移卡 ARQC");
                                            Logger.debug(getClass(), "Please move the card ARQC");
                                            // setF55Bill must run first, because cardInfo's IC
                                            // data reads field55 below. In a state outside
                                            // setF55Bill's list, field55 keeps an older value or
                                            // null, and a null ends in the code 170 report.
                                            QPbocActivity.this.setF55Bill();
                                            byte[] tvrRaw = emvCore.EmvGetTlvData(149);
                                            String tvr = tvrRaw != null ? HexUtil.toHex(tvrRaw, 0, tvrRaw.length) : null;
                                            byte[] tsiRaw = emvCore.EmvGetTlvData(155);
                                            String tsi = tsiRaw != null ? HexUtil.toHex(tsiRaw, 0, tsiRaw.length) : null;
                                            byte[] tcRaw = emvCore.EmvGetTlvData(40742);
                                            String tc = tcRaw != null ? HexUtil.toHex(tcRaw, 0, tcRaw.length) : null;
                                            byte[] aidRaw = emvCore.EmvGetTlvData(132);
                                            String aid = aidRaw != null ? HexUtil.toHex(aidRaw, 0, aidRaw.length) : null;
                                            byte[] atcRaw = emvCore.EmvGetTlvData(40758);
                                            String atc = atcRaw != null ? HexUtil.toHex(atcRaw, 0, atcRaw.length) : null;
                                            byte[] appLabelRaw = emvCore.EmvGetTlvData(80);
                                            String appLabel = null;
                                            if (appLabelRaw != null) {
                                                try {
                                                    appLabel = new String(appLabelRaw, "GBK");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            byte[] apnRaw = emvCore.EmvGetTlvData(65313);
                                            String apn = null;
                                            if (apnRaw != null) {
                                                try {
                                                    apn = new String(apnRaw, "GBK");
                                                } catch (UnsupportedEncodingException e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                            byte[] iadRaw = emvCore.EmvGetTlvData(40720);
                                            String iad = iadRaw != null ? HexUtil.toHex(iadRaw, 0, iadRaw.length) : null;
                                            byte[] aipRaw = emvCore.EmvGetTlvData(130);
                                            String aip = aipRaw != null ? HexUtil.toHex(aipRaw, 0, aipRaw.length) : null;
                                            byte[] csnRaw = emvCore.EmvGetTlvData(24372);
                                            String csn = csnRaw != null ? HexUtil.toHex(csnRaw, 0, csnRaw.length) : null;
                                            byte[] unprNumRaw = emvCore.EmvGetTlvData(40759);
                                            String unprNum = unprNumRaw != null ? HexUtil.toHex(unprNumRaw, 0, unprNumRaw.length) : null;
                                            byte[] cvmrRaw = emvCore.EmvGetTlvData(40756);
                                            String cvmr = cvmrRaw != null ? HexUtil.toHex(cvmrRaw, 0, cvmrRaw.length) : null;
                                            byte[] termCapRaw = emvCore.EmvGetTlvData(40755);
                                            String termCap = termCapRaw != null ? HexUtil.toHex(termCapRaw, 0, termCapRaw.length) : null;
                                            Intent cardData = new Intent();
                                            cardData.putExtra("TC", tc);
                                            cardData.putExtra("TVR", tvr);
                                            cardData.putExtra("AID", aid);
                                            cardData.putExtra("ATC", atc);
                                            cardData.putExtra("TSI", tsi);
                                            Logger.debug(getClass(), "APP_LABEL = " + appLabel);
                                            cardData.putExtra("APP_LABEL", appLabel);
                                            cardData.putExtra("APN", apn);
                                            cardData.putExtra("IAD", iad);
                                            cardData.putExtra("AIP", aip);
                                            cardData.putExtra("CSN", csn);
                                            cardData.putExtra("Unpr Num", unprNum);
                                            cardData.putExtra("CVMR", cvmr);
                                            cardData.putExtra("Term Cap", termCap);
                                            // cardInfo is replaced on each pass through this
                                            // branch, and listeners get the current card through
                                            // the intent sent with event 64257.
                                            QPbocActivity.cardInfo = new CardResultIntent(cardData);
                                            QPbocActivity.cardInfo.setIcData(HexUtil.toHex(QPbocActivity.this.field55.data, 0, QPbocActivity.this.field55.code));
                                            appContext.currentTran.setSignatureRequired(false);
                                            // needOnline is set before the event. A later message
                                            // 7 then skips message 21 and goes straight to the PIN
                                            // outcome.
                                            QPbocActivity.this.needOnline = true;
                                            byte[] track2Raw = emvCore.EmvGetTlvData(87);
                                            // track2Raw.length is read before any null test,
                                            // so a missing tag 87 throws and ends in the code 170
                                            // report. Each byte becomes two digits, so a 19-byte
                                            // tag gives 38.
                                            byte[] track2Digits = BcdCodec.expand(track2Raw, 0, track2Raw.length * 2, false);
                                            if (track2Digits != null) {
                                                Logger.debug(getClass(), "0x57[strac2] length = " + track2Digits.length);
                                                // getPan is run on the expanded digits for cardInfo,
                                                // for currentTran and for the masked form, so all
                                                // three come from the same track 2.
                                                QPbocActivity.cardInfo.setPan(TrackParser.getPan(track2Digits, track2Digits.length));
                                                appContext.currentTran.setPan(TrackParser.getPan(track2Digits, track2Digits.length));
                                                QPbocActivity.cardInfo.setMaskedPan(TrackParser.maskPan(TrackParser.getPan(track2Digits, track2Digits.length), true));
                                                // Track 2 text and expiry are both derived from the
                                                // expanded digits, not read from separate tags.
                                                String track2 = LogFormatter.formatTrack2(new String(track2Digits));
                                                QPbocActivity.cardInfo.setTrack2(track2);
                                                QPbocActivity.cardInfo.setExpiredDate(TrackParser.getExpiredDate(track2Digits));
                                                String pan = QPbocActivity.cardInfo.getPan();
                                                Logger.debug(QPbocActivity.class, "pan length = " + (pan != null ? pan.length() : 0));
                                                String maskedPan = QPbocActivity.cardInfo.getMaskedPan();
                                                Logger.debug(QPbocActivity.class, "maskedpan = " + maskedPan);
                                                String expiredDate = QPbocActivity.cardInfo.getExpiredDate();
                                                Logger.debug(QPbocActivity.class, "expireddate = " + expiredDate);
                                            } else {
                                                appContext.currentTran.setPan(null);
                                            }
                                            // The card sequence number tag is read a second time
                                            // here. When it is absent, cardInfo gets no sequence
                                            // number.
                                            byte[] cardSeqNum = emvCore.EmvGetTlvData(24372);
                                            if (cardSeqNum != null) {
                                                Logger.debug(getClass(), "0x5F34[cardseqno]:" + HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
                                                QPbocActivity.cardInfo.setCardSeqNum(HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
                                            }
                                            QPbocActivity.cardInfo.setCvmCode((byte) 32);
                                            // The beep timing comes from PosCapabilities, not from
                                            // the fixed 1500 and 500 used elsewhere.
                                            PosAccessoryManager.getDefault().setBeep(true, PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                            ListenerRegistry.getInstance().notifyEvent(8, 64257, QPbocActivity.cardInfo.getIntent());
                                            return;
                                        }
                                        case 80:
                                            emvCore.EmvDevRelease();
                                            QPbocActivity.this.handler.sendEmptyMessageDelayed(14, 10L);
                                            return;
                                        case 81:
                                            emvCore.EmvDevRelease();
                                            QPbocActivity.this.handler.sendEmptyMessageDelayed(15, 10L);
                                            return;
                                        default:
                                            QPbocActivity.this.handler.sendEmptyMessage(11);
                                            return;
                                    }
                                }
                                // Hands the transaction to PbocTransaction with message 51 after
                                // giving it the kernel.
                                case 10:
                                    if (QPbocActivity.this.pbocTransaction == null) {
                                        QPbocActivity.this.pbocTransaction = PbocTransaction.getInstance();
                                    }
                                    QPbocActivity.this.pbocTransaction.setEmvManager(emvCore);
                                    QPbocActivity.this.pbocTransaction.getHandler().sendEmptyMessage(51);
                                    return;
                                // A kernel error ends the transaction: the result code is reported
                                // under state PBOC, and message 1 releases the device.
                                case 11: {
                                    Intent failIntent = new Intent();
                                    failIntent.putExtra("state", "PBOC");
                                    failIntent.putExtra("code", appContext.currentTran.getResultCode());
                                    ListenerRegistry.getInstance().notifyResult(0, failIntent);
                                    appContext.currentTran.setErrorMessage("Transaction failure");
                                    appContext.currentTran.setErrorCode(-1);
                                    QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                    return;
                                }
                                // QPbocIfOffToOnline decides what follows a failed offline check.
                                // -70010 switches the transaction to online state 258 and collects
                                // card data. -70001 reports a kernel error through message 11. Any
                                // other value is a decline that finishes through message 1.
                                case 12: {
                                    int ret = emvCore.QPbocIfOffToOnline();
                                    if (ret == -70010) {
                                        Logger.debug(getClass(), "脱机交易失败,转联机");
                                        Logger.debug(getClass(), "Offline transaction failed, go online");
                                        appContext.currentTran.setState(258);
                                        appContext.currentTran.setSignatureRequired(false);
                                        // The trimmed PAN from tag 90 only holds until tag 87 is
                                        // read. When tag 87 exists, its digits before 'D' replace
                                        // it; when tag 87 is missing, the PAN becomes null.
                                        byte[] panRaw = emvCore.EmvGetTlvData(90);
                                        if (panRaw != null) {
                                            String pan = ByteUtil.trimPan(HexUtil.toHex(panRaw, 0, panRaw.length));
                                            appContext.currentTran.setPan(pan);
                                        }
                                        byte[] track2Raw = emvCore.EmvGetTlvData(87);
                                        if (track2Raw != null) {
                                            String track2Hex = HexUtil.toHex(track2Raw, 0, track2Raw.length);
                                            // Example: track 2 hex "1234567890123456D2512" gives
                                            // the PAN "1234567890123456". With no 'D', indexOf
                                            // returns -1, substring throws, and the catch reports
                                            // code 170.
                                            int index = track2Hex.indexOf("D");
                                            String panFromTrack2 = track2Hex.substring(0, index);
                                            appContext.currentTran.setPan(panFromTrack2);
                                        } else {
                                            appContext.currentTran.setPan(null);
                                        }
                                        byte[] cardSeqNum = emvCore.EmvGetTlvData(24372);
                                        if (cardSeqNum != null) {
                                            Logger.debug(getClass(), " " + HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
                                            appContext.currentTran.setCardSeqNum(HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
                                        } else {
                                            appContext.currentTran.setCardSeqNum(null);
                                        }
                                        // The brand defaults to CUP only when nothing has set one
                                        // yet, for instance case 21's AID check.
                                        if (appContext.currentTran.getCardBrand() == null) {
                                            appContext.currentTran.setCardBrand("CUP");
                                        }
                                        byte[] expiryDate = emvCore.EmvGetTlvData(24356);
                                        if (expiryDate != null) {
                                            Logger.debug(getClass(), " " + HexUtil.toHex(expiryDate, 0, expiryDate.length));
                                        }
                                        // needOnline is set, but this branch posts no message, so
                                        // nothing further runs from here.
                                        QPbocActivity.this.needOnline = true;
                                        return;
                                    } else if (ret == -70001) {
                                        QPbocActivity.this.handler.sendEmptyMessage(11);
                                        return;
                                    } else {
                                        Logger.error(getClass(), "交易拒绝");
                                        Logger.error(getClass(), "Transaction rejection");
                                        Logger.error(getClass(), "trans denil");
                                        emvCore.EmvDevRelease();
                                        emvCore.QPbocGetAvailableOffSpdAmt();
                                        appContext.currentTran.setErrorMessage("Transaction rejection");
                                        appContext.currentTran.setErrorCode(-1);
                                        QPbocActivity.this.handler.sendEmptyMessageDelayed(1, 10L);
                                        return;
                                    }
                                }
                                // Result 80 from selection or record reading. The kernel is
                                // switched to channel 1, the transaction is marked modeDouble, and
                                // PbocTransaction restarts it with message 1.
                                case 14:
                                    if (QPbocActivity.this.pbocTransaction == null) {
                                        QPbocActivity.this.pbocTransaction = PbocTransaction.getInstance();
                                    }
                                    emvCore.EmvSetTransChannel(1);
                                    QPbocActivity.this.pbocTransaction.setEmvManager(emvCore);
                                    appContext.currentTran.setMode(ModeFlags.modeDouble);
                                    QPbocActivity.this.pbocTransaction.getHandler().sendEmptyMessage(1);
                                    return;
                                // Result 81. The error message points the user to the magnetic
                                // stripe, and PbocTransaction receives message 9998.
                                case 15:
                                    if (QPbocActivity.this.pbocTransaction == null) {
                                        QPbocActivity.this.pbocTransaction = PbocTransaction.getInstance();
                                    }
                                    appContext.currentTran.setErrorMessage("Please use a magnetic stripe for trading if you are interrupted by a magnetic stripe");
                                    QPbocActivity.this.pbocTransaction.setEmvManager(emvCore);
                                    QPbocActivity.this.pbocTransaction.getHandler().sendEmptyMessage(9998);
                                    return;
                                // Balance result. Reads tag 40825 from the card reader when
                                // PosCapabilities reports one, otherwise from CardSearchService,
                                // and reports the balance with a currency as result 10.
                                case 20: {
                                    byte[] balanceBuff;
                                    if (PosCapabilities.getInstance().getCardReaderExist()) {
                                        CardSearchService.getInstance();
                                        balanceBuff = CardSearchService.cardReader.readTlv(40825);
                                    } else {
                                        balanceBuff = CardSearchService.getInstance().getTlv(40825);
                                    }
                                    Logger.debug(getClass(), "9F79为:" + HexUtil.dump(balanceBuff, balanceBuff.length));
                                    String balanceStr = HexUtil.toHex(balanceBuff, 0, balanceBuff.length);
                                    // The hex string is parsed as a decimal number, so bytes 00 00
                                    // 01 23 45 give "0000012345" and then 12345. Hex digits A to F
                                    // make parseInt throw, and a null buffer already throws at
                                    // length; both end in the code 170 report.
                                    long balance = Integer.parseInt(balanceStr);
                                    Logger.debug(getClass(), "查询余额为:" + balance);
                                    Logger.debug(getClass(), "Query the balance for:" + balance);
                                    if (balance < 0) {
                                        Intent balanceError = new Intent();
                                        balanceError.putExtra("state", "PBOC");
                                        balanceError.putExtra("code", balanceBuff);
                                        ListenerRegistry.getInstance().notifyResult(0, balanceError);
                                        return;
                                    }

                                    // The LED goes off 750 ms later, and only on the non-negative
                                    // branch.
                                    uiHandler.postDelayed(ledOffTask, 750L);

                                    BalanceIntent balanceIntent = new BalanceIntent(new Intent());
                                    String currency;
                                    byte[] currencyBuff;
                                    if (PosCapabilities.getInstance().getCardReaderExist()) {
                                        CardSearchService.getInstance();
                                        currencyBuff = CardSearchService.cardReader.readTlv(40785);
                                    } else {
                                        currencyBuff = CardSearchService.getInstance().getTlv(40785);
                                    }
                                    if (currencyBuff != null) {
                                        Logger.debug(getClass(), "9F51tagbytes:" + HexUtil.dump(currencyBuff, currencyBuff.length));
                                        currency = HexUtil.toHex(currencyBuff, 0, currencyBuff.length);
                                    } else {
                                        Logger.debug(getClass(), "9F51获取为null");
                                        Logger.debug(getClass(), "9F51 gets null");
                                        // Without tag 40785 the currency falls back to the literal
                                        // "0156".
                                        currency = "0156";
                                    }
                                    balanceIntent.setCurrencyAndBalance(currency, (int) balance);
                                    // Result 10 is the last step here. This case posts no message
                                    // 1, so it does not release the device.
                                    ListenerRegistry.getInstance().notifyResult(10, balanceIntent.getIntent());
                                    return;
                                }
                                // Builds the online authorisation request. It sets the card brand
                                // from the AID and builds field 55, then sends cryptogram, script
                                // flag, sequence number, PAN, IC data and reversal data as result
                                // 7.
                                case 21: {
                                    String aidStr = "";
                                    OnlineAuthRequest onlineAuthRequest = new OnlineAuthRequest(new Intent());
                                    byte[] aid = emvCore.EmvGetTlvData(79);
                                    if (aid != null) {
                                        aidStr = HexUtil.toHex(aid, 0, aid.length);
                                    }
                                    // The five prefixes are distinct ten-character strings, so at
                                    // most one matches. A missing AID leaves aidStr empty, and the
                                    // brand stays unchanged.
                                    if (aidStr.startsWith("A000000003")) {
                                        appContext.currentTran.setCardBrand("VIS");
                                    }
                                    if (aidStr.startsWith("A000000004")) {
                                        appContext.currentTran.setCardBrand("MCC");
                                    }
                                    if (aidStr.startsWith("A000000005")) {
                                        appContext.currentTran.setCardBrand("MAE");
                                    }
                                    if (aidStr.startsWith("A000000065")) {
                                        appContext.currentTran.setCardBrand("JCB");
                                    }
                                    if (aidStr.startsWith("A000000333")) {
                                        appContext.currentTran.setCardBrand("CUP");
                                    }
                                    Logger.debug(getClass(), "准备联机!");
                                    Logger.debug(getClass(), "Get ready for online!");
                                    posAccessoryManager.setLedFlash(32, 500, 500);
                                    // setF55Bill must run before the IC data line below reads
                                    // field55. A state outside its list leaves field55 null or
                                    // stale.
                                    QPbocActivity.this.setF55Bill();
                                    Logger.debug(getClass(), "准备数据1");
                                    Logger.debug(getClass(), "Preparing data1");
                                    byte[] appCryptogram = emvCore.EmvGetTlvData(-24794);
                                    if (appCryptogram != null) {
                                        onlineAuthRequest.setTcData(HexUtil.toHex(appCryptogram, 0, appCryptogram.length));
                                    }
                                    Logger.debug(getClass(), "准备数据2");
                                    Logger.debug(getClass(), "Preparing data2");
                                    // Only the first byte of tag -8399 is passed as the AA result.
                                    byte[] scriptFlag = emvCore.EmvGetTlvData(-8399);
                                    if (scriptFlag != null) {
                                        onlineAuthRequest.setAaResult(scriptFlag[0]);
                                    }
                                    Logger.debug(getClass(), "准备数据3");
                                    Logger.debug(getClass(), "Preparing data3");
                                    byte[] seqNum = emvCore.EmvGetTlvData(24372);
                                    if (seqNum != null) {
                                        onlineAuthRequest.setCardSeqNum(HexUtil.toHex(seqNum, 0, seqNum.length));
                                    }
                                    Logger.debug(getClass(), "准备数据4");
                                    Logger.debug(getClass(), "Preparing data4");
                                    byte[] customerData = emvCore.EmvGetTlvData(90);
                                    if (customerData != null) {
                                        onlineAuthRequest.setPan(HexUtil.toHex(customerData, 0, customerData.length));
                                    }
                                    Logger.debug(getClass(), "准备数据5");
                                    Logger.debug(getClass(), "Preparing data5");
                                    // IC data is the hex of the first code bytes of field55.data.
                                    // That is the whole array, because setF55Bill stores the exact
                                    // length.
                                    onlineAuthRequest.setIcData(HexUtil.toHex(QPbocActivity.this.field55.data, 0, QPbocActivity.this.field55.code));
                                    Logger.debug(getClass(), "准备数据6");
                                    Logger.debug(getClass(), "Preparing data6");
                                    // Reversal data is field 55 followed by the script result,
                                    // both as hex. It is set only when the kernel returns a script
                                    // result.
                                    byte[] scriptResult = emvCore.EmvGetScriptResult();
                                    if (scriptResult != null) {
                                        String reversalData = new StringBuilder(HexUtil.toHex(QPbocActivity.this.field55.data, 0, QPbocActivity.this.field55.code)).append(HexUtil.toHex(scriptResult, 0, scriptResult.length)).toString();
                                        onlineAuthRequest.setReversalData(reversalData);
                                    }
                                    // Result 7 carries the request, and this case posts no further
                                    // step.
                                    ListenerRegistry.getInstance().notifyResult(7, onlineAuthRequest.getIntent());
                                    return;
                                }
                                // Log query result. Each record from readCardLogs is stored at its
                                // list index, the count is set after the loop, and result 11 is
                                // sent.
                                case 22: {
                                    RecordIntent recordIntent = new RecordIntent(new Intent());
                                    Logger.debug(getClass(), "开始读取交易明细数据");
                                    Logger.debug(getClass(), "Start reading the trading details");
                                    Logger.debug(getClass(), "iLogIndex :" + QPbocActivity.this.logIndex);
                                    List<String> list = QPbocActivity.this.readCardLogs();
                                    for (int i2 = 0; i2 < list.size(); i2++) {
                                        recordIntent.setRecord(i2, list.get(i2));
                                    }
                                    recordIntent.setRecordNum(list.size());
                                    ListenerRegistry.getInstance().notifyResult(11, recordIntent.getIntent());
                                    return;
                                }
                                default:
                                    return;
                            }
                        } else {
                            // Message 1 ends a transaction. The device is released and LED 240
                            // switched off before the error check.
                            emvCore.EmvDevRelease();
                            posAccessoryManager.setLed(240, false);
                            // A negative last error code gives two beeps 200 ms apart. The sleep
                            // runs on the main looper thread, so other queued messages wait for
                            // that time.
                            if (appContext.currentTran.getLastErrCode() < 0) {
                                posAccessoryManager.setBeep(true, 1500, 500);
                                try {
                                    Thread.currentThread();
                                    Thread.sleep(200L);
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                                posAccessoryManager.setBeep(true, 1500, 500);
                                return;
                            }
                            return;
                        }
                    }
                    // Message 0 maps the stored result code. -2 goes to message 14, -3 to message
                    // 15, -5 to the AID check below, -6 to a blacklist failure, any other non-zero
                    // value to an interface failure, and 0 does nothing.
                    int resultCode = appContext.currentTran.getResultCode();
                    if (resultCode == -2) {
                        QPbocActivity.this.handler.sendEmptyMessage(14);
                        return;
                    } else if (resultCode == -3) {
                        QPbocActivity.this.handler.sendEmptyMessage(15);
                        return;
                    } else if (resultCode == -5) {
                        byte[] aidRaw = emvCore.EmvGetTlvData(79);
                        // Compares the first 8 bytes of tag 79, as hex, with one fixed AID string.
                        // A match ends with the underbalance failure through message 1.
                        String aidString = HexUtil.toHex(aidRaw, 0, 8);
                        if ("A000000333010106".equals(aidString)) {
                            appContext.currentTran.setErrorMessage("underbalance");
                            appContext.currentTran.setErrorCode(-1);
                            QPbocActivity.this.handler.sendEmptyMessage(1);
                            return;
                        }
                        // sendEmptyMessage only queues message 9, which runs after this call
                        // returns on the same looper. Case 9 therefore sees the result code 2 set
                        // on the next line and takes its online-request branch.
                        QPbocActivity.this.handler.sendEmptyMessage(9);
                        appContext.currentTran.setResultCode(2);
                        QPbocActivity.this.needOnline = true;
                        return;
                    } else if (resultCode == -6) {
                        appContext.currentTran.setErrorMessage("The card was blacklisted");
                        appContext.currentTran.setErrorCode(-1);
                        QPbocActivity.this.handler.sendEmptyMessage(1);
                        return;
                    } else if (resultCode != 0) {
                        appContext.currentTran.setErrorMessage("Please select other interfaces");
                        appContext.currentTran.setErrorCode(-1);
                        QPbocActivity.this.handler.sendEmptyMessage(1);
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // Any failure while handling a step is reported as code 170.
                    Intent errorIntent = new Intent();
                    errorIntent.putExtra("state", "PBOC");
                    errorIntent.putExtra("code", 170);
                    ListenerRegistry.getInstance().notifyResult(0, errorIntent);
                }
            }
        };
        this.intent = null;
        this.ledOffTask = new Runnable() {
            @Override
            public void run() {
                PosAccessoryManager.getDefault().setLed(112, false);
            }
        };
    }

    /**
     * Sets up the three statics in order: appContext first, then the singleton, whose constructor
     * reads AppConfig itself, then the kernel. The kernel gets EmvEnvInit only when it is created.
     * Later calls return the same instance and leave the kernel as it is.
     */
    public static QPbocActivity getInstance() {
        if (appContext == null) {
            appContext = AppConfig.getInstance();
        }
        if (instance == null) {
            Logger.debug(QPbocActivity.class, "实例化QPbocActivity");
            Logger.debug(QPbocActivity.class, "Instantiation QPbocActivity");
            instance = new QPbocActivity();
        }
        if (emvCore == null) {
            Logger.debug(QPbocActivity.class, "初始化emv内核");
            Logger.debug(QPbocActivity.class, "Initialize the emv kernel");
            emvCore = PosEmvCoreManager.getDefault();
            emvCore.EmvEnvInit();
        }
        return instance;
    }

    /**
     * Supplies case 22 with card log records. The application was selected earlier by doQpbocTrans
     * with EmvSelectAppForLog, because queryMode was 1.
     */
    private List<String> readCardLogs() {
        Logger.debug(getClass(), "getLastTenDetailInquiryInfo() >>>>>");
        String detailLog = null;
        List<String> detailInquiryList = new ArrayList<>();
        // Indexes run from 1 to 99 and stop at the first null record, so up to 99 entries come
        // back.
        for (int k = 1; k < 100; k++) {
            Logger.debug(getClass(), "读取第" + k + "条记录");
            Logger.debug(getClass(), "Reading the " + k + " records");
            try {
                // If the read throws, that record is skipped and the loop goes on.
                detailLog = emvCore.EmvReadCardLog(k);
            } catch (Exception e) {
                Logger.debug(getClass(), "读取日志出现异常 = " + e.getMessage());
                Logger.debug(getClass(), "Reading log exception = " + e.getMessage());
                continue;
            }
            Logger.debug(getClass(), "detailLog = " + detailLog);
            // A null record ends the list, so records after a gap are never read.
            if (detailLog == null) {
                Logger.debug(getClass(), "log is null ....");
                break;
            }
            detailInquiryList.add(detailLog);
        }
        Logger.debug(getClass(), "end getLastTenDetailInquiryInfo()");
        return detailInquiryList;
    }

    /**
     * Configures the kernel for a contactless transaction and enters the amount. Returns 0 when
     * EmvPreProc accepts it and -1 otherwise. Queries call it with "0", and the debit/credit retry
     * calls it with the stored amount.
     */
    public int doPreProc(String strAmt) {
        Logger.debug(getClass(), "DoPreProc>>>>>>  strAmt :" + strAmt);
        // Channel 4 is set on every call. Case 14 later switches the kernel to channel 1.
        emvCore.EmvSetTransChannel(4);
        byte[] amtOut = null;
        this.retryCount = 0;
        // Terminal function 4 when debit/credit support is on and 6 otherwise. In state 258, the
        // offline branch below overrides this with 5.
        if (AppConfig.getInstance().debitCreditSupport) {
            emvCore.EmvSetTermFunc(4);
        } else {
            emvCore.EmvSetTermFunc(6);
        }
        Logger.debug(getClass(), "mApp.mCurrTran.getType() = " + appContext.currentTran.getState());
        // State 258 adjusts the terminal transaction attributes. Offline clears the top bit of
        // byte 1, so 0xC0 becomes 0x40. Online sets bits 0x36 in byte 0 and 0x80 in byte 1, so
        // 0x00 becomes 0x36 and 0x40 becomes 0xC0.
        if (appContext.currentTran.getState() == 258) {
            boolean offlineFlag = appContext.currentTran.isOffline();
            if (offlineFlag) {
                Logger.debug(getClass(), "不强制联机");
                Logger.debug(getClass(), "Unforced online");
                byte[] transAttr = emvCore.QPbocGetTerminalTransAttr();
                transAttr[1] = (byte) (transAttr[1] & 0x7f);
                emvCore.QPbocSetTerminalTransAttr(transAttr);
                emvCore.EmvSetTermFunc(5);
            } else {
                Logger.debug(getClass(), "强制联机");
                Logger.debug(getClass(), "Mandatory online");
                Logger.debug(getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
                appContext.currentTran.setState(258);
                byte[] transAttr = emvCore.QPbocGetTerminalTransAttr();
                transAttr[0] = (byte) (transAttr[0] | 0x36);
                transAttr[1] = (byte) (transAttr[1] | 0x80);
                emvCore.QPbocSetTerminalTransAttr(transAttr);
            }
        }
        PosTermInfo termInfo = emvCore.EmvGetTermInfo();
        // The transaction type is written back only when PosCapabilities.enabled is true.
        // Otherwise EmvSetTermInfo is not called.
        termInfo.bTransType = 2;
        if (PosCapabilities.getInstance().enabled) {
            emvCore.EmvSetTermInfo(termInfo);
        }
        PosEmvParam emvParam = emvCore.EmvGetTermPara();
        // For a transaction that is not offline, bit 0x40 of ExCapability[3] is set and
        // Capability[1] becomes 0xE9 (-23). That value already has bit 0x20, so the OR that
        // follows leaves it at 0xE9.
        if (!appContext.currentTran.isOffline()) {
            emvParam.ExCapability[3] = (byte) (emvParam.ExCapability[3] | 0x40);
            emvParam.Capability[1] = -23;
            emvParam.Capability[1] = (byte) (emvParam.Capability[1] | 0x20);
        }
        String merchName = appContext.merchant.getMerchantName();
        try {
            // If the GB2312 charset is unsupported, the catch below is taken and EmvSetTermPara is
            // never called. The capability changes above are then not written either.
            byte[] merchData = merchName.getBytes("gb2312");
            // Clearing first zero-pads a shorter name, so no bytes of an earlier, longer name
            // survive. A GB2312 name longer than emvParam.MerchName makes arraycopy throw, and this catch
            // does not cover that; a null name also throws, from getBytes.
            Arrays.fill(emvParam.MerchName, (byte) 0);
            System.arraycopy(merchData, 0, emvParam.MerchName, 0, merchData.length);
            Logger.debug(getClass(), "设置商户信息  name:" + merchName);
            Logger.debug(getClass(), "Setting up merchant information  name:" + merchName);
            if (PosCapabilities.getInstance().enabled) {
                emvCore.EmvSetTermPara(emvParam);
            }
            Logger.debug(getClass(), "emv内核参数:" + emvCore.EmvGetTermPara().toString());
            Logger.debug(getClass(), "Emv kernel parameters:" + emvCore.EmvGetTermPara().toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // amtOut stays null, and the amount reaches both EmvInputAmt and EmvPreProc as text.
        emvCore.EmvInputAmt(strAmt, amtOut);
        int iret = emvCore.EmvPreProc(strAmt);
        if (iret != 0) {
            Logger.debug(getClass(), "mPosEmv.EmvPreProc(strAmt) 失败");
            Logger.debug(getClass(), "mPosEmv.EmvPreProc(strAmt) fail");
            return -1;
        }
        Logger.debug(getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
        return 0;
    }

    /**
     * Full payment flow: selection through doQpbocTrans, then terminal processing, the kernel
     * transaction, CVM, record reading, an exception-file check, FDDA and the success report. A
     * result that needs a later step is stored in currentTran as sequence and result code, and the
     * sequence is posted to the handler as the message code.
     */
    public void doQPbocFlowWithoutHandler() {
        Logger.debug(getClass(), "DoQPbocFlowWithoutHandler");
        PosAccessoryManager pm = PosAccessoryManager.getDefault();
        queryMode = 0;
        // Only queries run doPreProc here, with amount "0". A payment goes straight to
        // doQpbocTrans with whatever doPreProc last set.
        if (appContext.currentTran.getState() != 280 && appContext.currentTran.getState() != 281) {
            normalFlow = true;
        } else {
            Logger.debug(getClass(), "查询余额或者明细");
            Logger.debug(getClass(), "Check the balance or details");
            normalFlow = false;
            if (emvCore == null) {
                emvCore = PosEmvCoreManager.getDefault();
                emvCore.EmvEnvInit();
            }
            doPreProc("0");
            // Only state 281 switches to log mode and resets logIndex. State 280 keeps queryMode 0
            // with normalFlow false, so selection runs without GPO.
            if (appContext.currentTran.getState() == 281) {
                queryMode = 1;
                this.logIndex = 0;
            }
        }
        int iret = doQpbocTrans();
        Logger.debug(getClass(), "DoQpbocTrans() >>>>>  iret : " + iret);
        Logger.debug(getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
        // -70001 with debit/credit support is retried: support is turned off, doPreProc reruns
        // with the stored amount, and the whole flow is entered again recursively. With support
        // off, a second -70001 is reported as a failure.
        if (iret != 0) {
            if (iret == -70001) {
                if (AppConfig.getInstance().debitCreditSupport) {
                    int i = this.retryCount;
                    this.retryCount++;
                    if (i <= 3) {
                        Logger.debug(getClass(), "支持借贷记，重新走流程");
                        Logger.debug(getClass(), "Support debit and credit, re-flow");
                        AppConfig.getInstance().debitCreditSupport = false;
                        doPreProc(appContext.currentTran.getAmount());
                        doQPbocFlowWithoutHandler();
                        return;
                    }
                }
            }
            Intent intent = new Intent();
            // Every branch reports under state PBOC with the return code, except -9, which becomes
            // 1001. Cleanup then closes and resets.
            if (iret == -5 || iret == -7) {
                intent.putExtra("state", "PBOC");
            } else if (iret == -9) {
                Logger.debug(getClass(), "外卡，请刷卡支付");
                Logger.debug(getClass(), "External card,please pay by credit card");
                iret = 1001;
                intent.putExtra("state", "PBOC");
            } else {
                intent.putExtra("state", "PBOC");
            }
            intent.putExtra("code", iret);
            ListenerRegistry.getInstance().notifyResult(0, intent);
            TransCleanup cleanup = new TransCleanup();
            cleanup.close();
            cleanup.reset();
            return;
        }
        // Queries stop here. Sequence 9 with result 0 reaches case 9, which sends state 280 to
        // message 20 and state 281 to message 22.
        if (appContext.currentTran.getState() == 280 || appContext.currentTran.getState() == 281) {
            appContext.currentTran.setSequence(9);
            appContext.currentTran.setResultCode(iret);
            this.handler.sendEmptyMessage(appContext.currentTran.getSequence());
            return;
        }
        int iret2 = emvCore.QPbocTerminalProcess();
        Logger.debug(getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
        Logger.debug(getClass(), "QPbocTerminalProcess() >>>>>  iret : " + iret2);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only -70008 continues. Any other return is stored and handled by message 4.
        if (iret2 != -70008) {
            appContext.currentTran.setSequence(4);
            appContext.currentTran.setResultCode(iret2);
            this.handler.sendEmptyMessage(appContext.currentTran.getSequence());
            return;
        }
        int iret3 = emvCore.QPbocTrans();
        Logger.debug(getClass(), "QPbocTrans   QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
        Logger.debug(getClass(), "QPbocTrans() >>>>>  iret : " + iret3);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // QPbocTrans result 1 continues offline in this method. Any other value, such as 0 or 2,
        // goes to case 9, which switches on it.
        if (iret3 != 1) {
            Logger.debug(getClass(), "QPbocTrans() >>>>>  Msg.AC_TC");
            appContext.currentTran.setSequence(9);
            appContext.currentTran.setResultCode(iret3);
            this.handler.sendEmptyMessage(appContext.currentTran.getSequence());
            return;
        }
        Logger.debug(getClass(), "准备终端认证QPbocDoCvm");
        Logger.debug(getClass(), "Prepare the terminal to certify QPbocDoCvm");
        // A CVM exception is reported as code 170 with error code -9, and the flow stops here.
        try {
            emvCore.QPbocDoCvm();
        } catch (Exception e) {
            Logger.debug(getClass(), "QPbocDoCvm() >>>>>  出错");
            Logger.debug(getClass(), "QPbocDoCvm() >>>>>  error");
            appContext.currentTran.setErrorMessage("Go wrong,Trading terminates");
            appContext.currentTran.setErrorCode(-9);
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 170);
            ListenerRegistry.getInstance().notifyResult(0, intent);
            return;
        }

        // Record reading runs only after CVM returned without an exception. Its return chooses
        // between the failure branches below and the offline success path.
        int iret4 = emvCore.QPbocReadRecordData();
        Logger.debug(getClass(), "QPbocReadRecordData() >>>>>  iret : " + iret4);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iret4 != 0) {
            // 80 and 81 become -2 and -3, the codes message 0 maps to messages 14 and 15. They are
            // stored as the result code with sequence 0, and message 0 is sent after cleanup.
            if (iret4 == 80) {
                iret4 = -2;
            } else if (iret4 == 81) {
                iret4 = -3;
            } else {
                // -70004 means a blacklisted card. It gets a double beep, a report and cleanup,
                // then the method returns.
                if (iret4 == -70004) {
                    pm.setBeep(true, 1500, 500);
                    try {
                        Thread.currentThread();
                        Thread.sleep(200L);
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                    pm.setBeep(true, 1500, 500);
                    appContext.currentTran.setErrorMessage("The card was blacklisted");
                    appContext.currentTran.setErrorCode(-1);
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", iret4);
                    ListenerRegistry.getInstance().notifyResult(0, intent);
                    TransCleanup cleanup = new TransCleanup();
                    cleanup.close();
                    cleanup.reset();
                    return;
                }
                // Any other code except -33 is a failure with a double beep, cleanup and a report.
                // -33 is reported without beeps and continues to the shared lines below.
                if (iret4 != -33) {
                    appContext.currentTran.setErrorMessage("Transaction failure");
                    appContext.currentTran.setErrorCode(-1);
                    pm.setBeep(true, 1500, 500);
                    try {
                        Thread.currentThread();
                        Thread.sleep(200L);
                    } catch (Exception e7) {
                        e7.printStackTrace();
                    }
                    pm.setBeep(true, 1500, 500);
                    TransCleanup cleanup = new TransCleanup();
                    cleanup.close();
                    cleanup.reset();
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", iret4);
                    ListenerRegistry.getInstance().notifyResult(0, intent);
                    return;
                }
                Logger.debug(getClass(), "QPbocReadRecordData() >>>>>闪卡错误返回");
                Logger.debug(getClass(), "QPbocReadRecordData() >>>>>Flashcard error returned");
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", iret4);
                ListenerRegistry.getInstance().notifyResult(0, intent);
            }
            // -33 also reaches these lines. Its code is stored with sequence 0, but no message is
            // posted for it.
            appContext.currentTran.setResultCode(iret4);
            appContext.currentTran.setSequence(0);
            TransCleanup cleanup = new TransCleanup();
            cleanup.close();
            cleanup.reset();
            if (iret4 == -2 || iret4 == -3) {
                this.handler.sendEmptyMessage(appContext.currentTran.getSequence());
            }
            return;
        }
        // When tag -24716 is present, the exception file is switched on in the terminal info and
        // checked, and -70004 ends the flow as a blacklisted card. Without that tag the check is
        // skipped.
        if (emvCore.EmvGetTlvData(-24716) != null) {
            PosTermInfo termInfo = emvCore.EmvGetTermInfo();
            termInfo.bExceptionFile = 1;
            emvCore.EmvSetTermInfo(termInfo);
            int exceptionRet = emvCore.EmvCheckException();
            if (exceptionRet == -70004) {
                pm.setBeep(true, 1500, 500);
                try {
                    Thread.currentThread();
                    Thread.sleep(200L);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                pm.setBeep(true, 1500, 500);
                appContext.currentTran.setErrorMessage("The card was blacklisted");
                appContext.currentTran.setErrorCode(-1);
                TransCleanup cleanup = new TransCleanup();
                cleanup.close();
                cleanup.reset();
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", exceptionRet);
                ListenerRegistry.getInstance().notifyResult(0, intent);
                return;
            }
        }
        pm.setBeep(true, 1500, 500);
        // A failed FDDA raises event 64261 and stops the flow. Neither cleanup nor message 1
        // follows from this method.
        int fddaRet = emvCore.QPbocFdda();
        Logger.debug(getClass(), "QPbocFdda() >>>>>  iret : " + fddaRet);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(fddaRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fddaRet != 0) {
            ListenerRegistry.getInstance().notifyEvent(8, 64261, null);
            return;
        }
        uiHandler.postDelayed(ledOffTask, 750L);
        // The available offline amount is only logged.
        long availSpend = emvCore.QPbocGetAvailableOffSpdAmt();
        Logger.debug(getClass(), "QPbocGetAvailableOffSpdAmt() >>>>>  " + availSpend);
        if (emvCore.EmvGetTlvData(-24716) != null) {
            appContext.currentTran.setSignatureRequired(true);
        } else {
            appContext.currentTran.setSignatureRequired(false);
        }
        // This path takes the PAN from tag 90 only, trimmed by ByteUtil.trimPan. Case 12 and
        // doSimpleFlow let tag 87 override it.
        byte[] panRaw = emvCore.EmvGetTlvData(90);
        if (panRaw != null) {
            String pan = ByteUtil.trimPan(HexUtil.toHex(panRaw, 0, panRaw.length));
            appContext.currentTran.setPan(pan);
        } else {
            appContext.currentTran.setPan(null);
        }
        byte[] cardSeqNum = emvCore.EmvGetTlvData(24372);
        if (cardSeqNum != null) {
            Logger.debug(getClass(), " " + HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
            appContext.currentTran.setCardSeqNum(HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
        } else {
            appContext.currentTran.setCardSeqNum(null);
        }
        byte[] expiryDate = emvCore.EmvGetTlvData(24356);
        if (expiryDate != null) {
            Logger.debug(getClass(), " " + HexUtil.toHex(expiryDate, 0, expiryDate.length));
        }
        if (appContext.currentTran.getCardBrand() == null) {
            appContext.currentTran.setCardBrand("CUP");
        }
        // Success is recorded in currentTran before the report tags are collected.
        appContext.currentTran.setResultCode(0);
        appContext.currentTran.setErrorMessage("Trade success");
        appContext.currentTran.setErrorCode(0);
        // Uses the same tag set and encodings as case 8. Each extra is null when its tag is
        // missing.
        byte[] tvrRaw = emvCore.EmvGetTlvData(149);
        String tvr = null;
        if (tvrRaw != null) {
            tvr = HexUtil.toHex(tvrRaw, 0, tvrRaw.length);
        }
        byte[] tsiRaw = emvCore.EmvGetTlvData(155);
        String tsi = null;
        if (tsiRaw != null) {
            tsi = HexUtil.toHex(tsiRaw, 0, tsiRaw.length);
        }
        byte[] tcRaw = emvCore.EmvGetTlvData(-24794);
        String tc = null;
        if (tcRaw != null) {
            tc = HexUtil.toHex(tcRaw, 0, tcRaw.length);
        }
        byte[] aidRaw = emvCore.EmvGetTlvData(132);
        String aid = null;
        if (aidRaw != null) {
            aid = HexUtil.toHex(aidRaw, 0, aidRaw.length);
        }
        byte[] atcRaw = emvCore.EmvGetTlvData(-24778);
        String atc = null;
        if (atcRaw != null) {
            atc = HexUtil.toHex(atcRaw, 0, atcRaw.length);
        }
        byte[] appLabelRaw = emvCore.EmvGetTlvData(80);
        String appLabel = null;
        if (appLabelRaw != null) {
            try {
                appLabel = new String(appLabelRaw, "GBK");
            } catch (UnsupportedEncodingException e3) {
                e3.printStackTrace();
            }
        }
        byte[] apnRaw = emvCore.EmvGetTlvData(-223);
        String apn = null;
        if (apnRaw != null) {
            try {
                apn = new String(apnRaw, "GBK");
            } catch (UnsupportedEncodingException e4) {
                e4.printStackTrace();
            }
        }
        byte[] iadRaw = emvCore.EmvGetTlvData(-24816);
        String iad = null;
        if (iadRaw != null) {
            iad = HexUtil.toHex(iadRaw, 0, iadRaw.length);
        }
        byte[] aipRaw = emvCore.EmvGetTlvData(130);
        String aip = null;
        if (aipRaw != null) {
            aip = HexUtil.toHex(aipRaw, 0, aipRaw.length);
        }
        byte[] csnRaw = emvCore.EmvGetTlvData(24372);
        String csn = null;
        if (csnRaw != null) {
            csn = HexUtil.toHex(csnRaw, 0, csnRaw.length);
        }
        byte[] unprNumRaw = emvCore.EmvGetTlvData(-24777);
        String unprNum = null;
        if (unprNumRaw != null) {
            unprNum = HexUtil.toHex(unprNumRaw, 0, unprNumRaw.length);
        }
        byte[] cvmrRaw = emvCore.EmvGetTlvData(-24780);
        String cvmr = null;
        if (cvmrRaw != null) {
            cvmr = HexUtil.toHex(cvmrRaw, 0, cvmrRaw.length);
        }
        byte[] termCapRaw = emvCore.EmvGetTlvData(-24781);
        String termCap = null;
        if (termCapRaw != null) {
            termCap = HexUtil.toHex(termCapRaw, 0, termCapRaw.length);
        }
        Intent intent = new Intent();
        intent.putExtra("TC", tc);
        intent.putExtra("TVR", tvr);
        intent.putExtra("AID", aid);
        intent.putExtra("ATC", atc);
        intent.putExtra("TSI", tsi);
        intent.putExtra("APP_LABEL", appLabel);
        intent.putExtra("APN", apn);
        intent.putExtra("IAD", iad);
        intent.putExtra("AIP", aip);
        intent.putExtra("CSN", csn);
        intent.putExtra("Unpr Num", unprNum);
        intent.putExtra("CVMR", cvmr);
        intent.putExtra("Term Cap", termCap);
        Logger.debug(getClass(), "TC" + tc);
        Logger.debug(getClass(), "TVR" + tvr);
        Logger.debug(getClass(), "AID" + aid);
        Logger.debug(getClass(), "ATC" + atc);
        Logger.debug(getClass(), "TSI" + tsi);
        Logger.debug(getClass(), "APP_LABEL" + appLabel);
        Logger.debug(getClass(), "APN" + apn);
        Logger.debug(getClass(), "IAD" + iad);
        Logger.debug(getClass(), "AIP" + aip);
        Logger.debug(getClass(), "CSN" + csn);
        Logger.debug(getClass(), "Unpr Num" + unprNum);
        Logger.debug(getClass(), "CVMR" + cvmr);
        Logger.debug(getClass(), "Term Cap" + termCap);
        // field55 is rebuilt here for the script data below. In a state outside setF55Bill's list
        // it stays null or stale, and a null throws NullPointerException out of this method.
        setF55Bill();
        ScriptResultIntent scriptResultIntent = new ScriptResultIntent(intent);
        Logger.debug(getClass(), "电子现金交易成功");
        Logger.debug(getClass(), "Electronic cash transactions are successful");
        // Here the script data carries field 55 itself, while case 8 uses the issuer script from
        // currentTran.
        scriptResultIntent.setScriptData(HexUtil.toHex(this.field55.data, 0, this.field55.code));
        scriptResultIntent.setResult(0);
        Logger.debug(getClass(), "setResult(0)");
        // Unlike case 8, there is no null test on the cryptogram tag here. Only its first 8 bytes
        // are sent, as 16 hex characters.
        scriptResultIntent.setTcData(HexUtil.toHex(emvCore.EmvGetTlvData(-24794), 0, 8));
        byte[] revers55 = buildReverseF55();
        // Each byte of the reverse block expands into two characters, so a 20-byte block gives 40.
        // The buffer is sized for exactly that and read back as a String of len characters.
        int len = revers55.length * 2;
        byte[] binderField = new byte[len];
        BcdCodec.expandInto(revers55, 0, binderField, 0, len, true);
        String field = new String(binderField, 0, len);
        scriptResultIntent.setReversalData(field);
        Logger.debug(getClass(), "setReversalData");
        // Event 513, the same event case 8 raises on approval.
        ListenerRegistry.getInstance().notifyEvent(8, 513, scriptResultIntent.getIntent());
    }

    /**
     * Reads card data without finishing a payment. It runs the same selection and kernel steps as
     * the full flow, then QPbocReadPanByReadRecord, and fills cardWriter and currentTran. Returns
     * the doQpbocTrans code when selection fails, -1 when terminal processing or the kernel
     * transaction stops it, and 0 otherwise.
     */
    public int doSimpleFlow() {
        cardWriter = new CardInfoWriter(new Intent());
        queryMode = 0;
        // doPreProc("0") runs first on every path, and queries run it a second time below.
        doPreProc("0");
        if (appContext.currentTran.getState() != 280 && appContext.currentTran.getState() != 281) {
            normalFlow = true;
        } else {
            Logger.debug(getClass(), "简易流程查询余额或者明细");
            Logger.debug(getClass(), "Simple process query balance or detail");
            normalFlow = false;
            if (emvCore == null) {
                emvCore = PosEmvCoreManager.getDefault();
                emvCore.EmvEnvInit();
            }
            doPreProc("0");
            if (appContext.currentTran.getState() == 281) {
                queryMode = 1;
                this.logIndex = 0;
            }
        }
        // Unlike the full flow, a selection failure is only returned to the caller and not
        // reported through ListenerRegistry.
        int iRet2 = doQpbocTrans();
        if (iRet2 != 0) {
            return iRet2;
        }
        // Queries hand over to case 9 as in the full flow, and this method returns 0 at once.
        if (appContext.currentTran.getState() == 280 || appContext.currentTran.getState() == 281) {
            appContext.currentTran.setSequence(9);
            appContext.currentTran.setResultCode(iRet2);
            this.handler.sendEmptyMessage(appContext.currentTran.getSequence());
            return 0;
        }
        int iRet3 = emvCore.QPbocTerminalProcess();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iRet3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any return other than -70008 ends with -1, and no message 4 is posted.
        if (iRet3 != -70008) {
            return -1;
        }
        int iRet4 = emvCore.QPbocTrans();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iRet4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only -70001 and -9 stop here. Every other QPbocTrans return, a decline included, moves
        // on to reading the PAN.
        if (iRet4 == -70001 || iRet4 == -9) {
            return -1;
        }
        // Its return is only stored as the last error code. The method still returns 0 whatever
        // the value is.
        int iRet5 = emvCore.QPbocReadPanByReadRecord();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iRet5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] panRaw = emvCore.EmvGetTlvData(90);
        if (panRaw != null) {
            String pan = ByteUtil.trimPan(HexUtil.toHex(panRaw, 0, panRaw.length));
            appContext.currentTran.setPan(pan);
            cardWriter.setPan(pan);
            cardWriter.setMaskedPan(TrackParser.maskPan(pan, true));
        }
        // As in case 12, a present tag 87 replaces the PAN in currentTran with the digits before
        // 'D'. cardWriter keeps the tag-90 PAN and receives the whole track 2 hex.
        byte[] track2Raw = emvCore.EmvGetTlvData(87);
        if (track2Raw != null) {
            String track2Hex = HexUtil.toHex(track2Raw, 0, track2Raw.length);
            cardWriter.setTrack2(HexUtil.toHex(track2Raw, 0, track2Raw.length));
            int index = track2Hex.indexOf("D");
            String panFromTrack2 = track2Hex.substring(0, index);
            appContext.currentTran.setPan(panFromTrack2);
        } else {
            appContext.currentTran.setPan(null);
        }
        byte[] cardSeqNum = emvCore.EmvGetTlvData(24372);
        if (cardSeqNum != null) {
            Logger.debug(getClass(), " " + HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
            appContext.currentTran.setCardSeqNum(HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
            cardWriter.setCardSequenceNumber(HexUtil.toHex(cardSeqNum, 0, cardSeqNum.length));
        } else {
            appContext.currentTran.setCardSeqNum(null);
            cardWriter.setCardSequenceNumber(null);
        }
        if (appContext.currentTran.getCardBrand() == null) {
            appContext.currentTran.setCardBrand("CUP");
        }
        // The expiry is stored as raw hex of tag 24356, and only when the tag is present.
        byte[] expiryDate = emvCore.EmvGetTlvData(24356);
        if (expiryDate != null) {
            Logger.debug(getClass(), " " + HexUtil.toHex(expiryDate, 0, expiryDate.length));
            cardWriter.setExpiredDate(HexUtil.toHex(expiryDate, 0, expiryDate.length));
        }
        return 0;
    }

    /**
     * Builds the application list, checks it and selects an application, turning kernel codes into
     * the flow's own. -70001 from list creation passes through; 80 and 81 become -2 and -3; a list
     * with no A000000333 AID gives -9. Selection gives -5 for -70022, -6 for -70004 and -7 for
     * -70001. Any other failure gives -4, and 0 means an application was selected.
     */
    public int doQpbocTrans() {
        Logger.debug(getClass(), "DoQpbocTrans>>>>>");
        int iret = emvCore.EmvCreateAppList(queryMode);
        Logger.debug(getClass(), "EmvCreateAppList[ret]: " + iret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -70001 is returned unchanged, and doQPbocFlowWithoutHandler retries on exactly that
        // value.
        if (iret == -70001) {
            return -70001;
        }
        if (iret != 0) {
            if (iret == 80) {
                return -2;
            }
            if (iret == 81) {
                return -3;
            }
            return -4;
        }
        int iret2 = checkAppList();
        if (iret2 == -9) {
            Logger.error(getClass(), "外卡");
            Logger.error(getClass(), "External card");
            return -9;
        } else if (iret2 == -1) {
            Logger.error(getClass(), "选择应用出错");
            Logger.error(getClass(), "Choose application error");
            return -4;
        } else {
            Logger.debug(getClass(), "goto EmvSelect App");
            Logger.debug(getClass(), "EmvCreateAppList   QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
            int iret3 = 0;
            try {
                // The selection call depends on the mode. queryMode 0 in a payment uses
                // EmvSelectApp, queryMode 0 in a balance query uses PiccSelectAppNoGPO, and
                // queryMode 1 uses EmvSelectAppForLog.
                if (queryMode == 0) {
                    if (!normalFlow) {
                        Logger.debug(getClass(), "无读取log无GPO选择应用");
                        Logger.debug(getClass(), "No GPO selection application for unread log");
                        iret3 = emvCore.PiccSelectAppNoGPO(0);
                    } else {
                        Logger.debug(getClass(), "无读取log有GPO选择应用");
                        Logger.debug(getClass(), "No read log has GPO selection application");
                        iret3 = emvCore.EmvSelectApp(0, 0);
                    }
                } else {
                    Logger.debug(getClass(), "有读取log有GPO选择应用");
                    Logger.debug(getClass(), "There is read log with GPO selection application");
                    iret3 = emvCore.EmvSelectAppForLog(0, 1, 0);
                }
            } catch (Exception e) {
                // A selection exception is reported here with code -70013 and the method returns
                // -9. doQPbocFlowWithoutHandler then reports that -9 again, as 1001.
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", -70013);
                ListenerRegistry.getInstance().notifyResult(0, intent);
                return -9;
            }
            try {
                ServiceManager.getInstence().getPboc().setLastErrCode(iret3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug(getClass(), "EmvSelectApp   QPbocGetTerminalTransAttr() " + HexUtil.dump(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length));
            Logger.debug(getClass(), "EmvSelect App[ret]:" + iret3);
            // Tag 40808 is read only for the log. Any exception while reading it is printed and
            // ignored, and the selection result decides the return.
            try {
                byte[] bval;
                if (PosCapabilities.getInstance().getCardReaderExist()) {
                    CardSearchService.getInstance();
                    bval = CardSearchService.cardReader.readTlv(40808);
                } else {
                    bval = CardSearchService.getInstance().getTlv(40808);
                }
                if (bval != null) {
                    Logger.debug(getClass(), "[9f68]:" + HexUtil.dump(bval, bval.length));
                } else {
                    Logger.error(getClass(), "[9f68]:null");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (iret3 == 80) {
                return -2;
            }
            if (iret3 == 81) {
                return -3;
            }
            if (iret3 == -70022) {
                return -5;
            }
            if (iret3 == -70004) {
                return -6;
            }
            if (iret3 == -70001) {
                return -7;
            }
            if (iret3 != 0) {
                return -4;
            }
            return 0;
        }
    }

    /**
     * Returns -1 for an empty list and -9 when no ready application's AID starts with A000000333.
     * Otherwise it returns 0, including when the kernel returns no ready list.
     */
    public int checkAppList() {
        int appnum = emvCore.EmvGetAppListNum();
        Logger.debug(getClass(), "appnum = " + appnum);
        if (appnum == 0) {
            Logger.debug(getClass(), "no app in Applist");
            appContext.currentTran.setErrorMessage("The application list does not exist");
            return -1;
        }
        PosEmvAppList[] applist = emvCore.EmvGetReadyAppList();
        int flag = -1;
        if (applist != null) {
            Logger.debug(getClass(), "EMV_APPLIST-------1");
            for (int i = 0; i < applist.length; i++) {
                // Only the first 5 bytes of each AID are compared. flag ends as the index of the
                // last match, but only whether it is still -1 matters.
                String strAid = HexUtil.toHex(applist[i].AID, 0, 5);
                Logger.debug(getClass(), "strAid = " + strAid);
                if ("A000000333".equals(strAid)) {
                    Logger.debug(getClass(), "EMV_APPLIST(i = " + i + ")");
                    flag = i;
                }
            }
            if (flag == -1) {
                Logger.debug(getClass(), "外卡");
                Logger.debug(getClass(), "External card");
                return -9;
            }
            return 0;
        }
        // A null ready list counts as success and skips the AID check.
        return 0;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Walks a TLV block only to log each element. ByteUtil.parseTlv gives tag, value offset and
     * value length, and reading resumes right after the value. It always returns 0.
     */
    public int parseF55(byte[] pInf) {
        Logger.debug(getClass(), "parseF55 ..");
        int readIdx = 0;
        Logger.debug(getClass(), "F55 len = " + pInf.length);
        while (readIdx < pInf.length) {
            short[] tTlv = ByteUtil.parseTlv(pInf, readIdx);
            // Stops at the first element that is malformed, runs past the array or does not move
            // forward, so a corrupt block cannot loop. Example: a value at offset 2 with length 5
            // moves readIdx to 7.
            if (tTlv == null || tTlv.length != 3 || tTlv[1] < 0 || tTlv[2] < 0
                    || pInf.length < tTlv[1] + tTlv[2] || tTlv[1] + tTlv[2] <= readIdx) {
                break;
            }
            {
                // Value bytes are copied out only so they can be formatted for the log.
                short valueOffset = tTlv[1];
                short valueLen = tTlv[2];
                byte[] data = new byte[valueLen];
                System.arraycopy(pInf, valueOffset, data, 0, valueLen);
                String tag = LogFormatter.formatTag(ByteUtil.encodeTag(tTlv[0]), false);
                String value = LogFormatter.formatValue(data);
                Logger.debug(QPbocActivity.class, "TLVParse [" + tag + "][" + valueLen + "][" + value + "]");
                readIdx = tTlv[1] + tTlv[2];
            }
        }
        return 0;
    }

    /**
     * Builds field 55 for the states listed below and stores it in field55, returning 0. Any other
     * state returns -1 and leaves field55 unchanged. Tags are packed in a fixed order into a
     * 256-byte buffer that ensureTlvRoom grows, and each packTlv call returns the new end offset.
     */
    public int setF55Bill() {
        Logger.debug(getClass(), "setF55_BILL...");
        byte[] tmp = new byte[256];
        int iret = 0;
        int funType = appContext.currentTran.getState();
        Logger.debug(getClass(), "funType = " + funType);
        int state = appContext.currentTran.getState();
        // funType holds the same state value and is only logged.
        if (state == 270 || state == 283 || state == 278 || state == 279 || state == 258 || state == 259 || state == 260 || state == 261 || state == 274 || state == 275 || state == 276 || state == 287 || state == 288 || state == 289 || state == 290) {
            Logger.debug(getClass(), " %%%%     mPosEmv : " + emvCore);
            byte[] appCryp = emvCore.EmvGetTlvData(-24794);
            if (appCryp != null) {
                Logger.debug(getClass(), "0x9F26[appCryp]:" + HexUtil.dump(appCryp, appCryp.length));
                // The first tag goes in at offset 0 with no room check, since an empty 256-byte
                // buffer has space for it. The length passed is a fixed 8.
                iret = ByteUtil.packTlv((short) -24794, appCryp, 0, tmp, 0, 8);
            }
            byte[] iad = emvCore.EmvGetTlvData(-24816);
            if (iad != null) {
                Logger.debug(getClass(), "0x9F10[IAD]:" + HexUtil.toHex(iad, 0, iad.length));
                tmp = ensureTlvRoom(tmp, iret, iad.length);
                iret = ByteUtil.packTlv((short) -24816, iad, 0, tmp, iret, iad.length);
            }
            byte[] CryptInfPara = emvCore.EmvGetTlvData(-24793);
            if (CryptInfPara != null) {
                Logger.debug(getClass(), "1>>>>0x9F27[CID]:" + HexUtil.toHex(CryptInfPara, 0, CryptInfPara.length));
                tmp = ensureTlvRoom(tmp, iret, 1);
                iret = ByteUtil.packTlv((short) -24793, CryptInfPara, 0, tmp, iret, 1);
            } else if (iad != null) {
                // Without 9F27 the CID is derived from the IAD.
                byte[] cid = new byte[]{cidFromIad(iad[4])};
                // The derived CID reads iad[4], so it needs an IAD of at least five
                // bytes. A shorter IAD throws ArrayIndexOutOfBoundsException.
                Logger.debug(getClass(), "2>>>>0x9F27[CID]:" + HexUtil.toHex(cid, 0, 1));
                tmp = ensureTlvRoom(tmp, iret, 1);
                iret = ByteUtil.packTlv((short) -24793, cid, 0, tmp, iret, 1);
            }
            byte[] UnPredNum = emvCore.EmvGetTlvData(-24777);
            if (UnPredNum != null) {
                Logger.debug(getClass(), "0x9F37[unpredNum]:" + HexUtil.toHex(UnPredNum, 0, UnPredNum.length));
                tmp = ensureTlvRoom(tmp, iret, 4);
                iret = ByteUtil.packTlv((short) -24777, UnPredNum, 0, tmp, iret, 4);
            }
            byte[] ATC = emvCore.EmvGetTlvData(-24778);
            if (ATC != null) {
                Logger.debug(getClass(), "0x9F36[ATC]:" + HexUtil.toHex(ATC, 0, ATC.length));
                tmp = ensureTlvRoom(tmp, iret, 2);
                iret = ByteUtil.packTlv((short) -24778, ATC, 0, tmp, iret, 2);
            }
            byte[] TVR = emvCore.EmvGetTlvData(149);
            if (TVR != null) {
                Logger.debug(getClass(), "0x95[TVR]:" + HexUtil.toHex(TVR, 0, TVR.length));
                tmp = ensureTlvRoom(tmp, iret, 5);
                iret = ByteUtil.packTlv((short) 149, TVR, 0, tmp, iret, 5);
            }
            byte[] transDate = emvCore.EmvGetTlvData(154);
            if (transDate != null) {
                Logger.debug(getClass(), "0x9A[transDate]: " + HexUtil.dump(transDate, transDate.length));
                tmp = ensureTlvRoom(tmp, iret, 3);
                iret = ByteUtil.packTlv((short) 154, transDate, 0, tmp, iret, 3);
            }
            byte[] TranstypData = emvCore.EmvGetTlvData(156);
            if (TranstypData != null) {
                Logger.debug(getClass(), "0x9C[transType]:" + HexUtil.toHex(TranstypData, 0, TranstypData.length));
                tmp = ensureTlvRoom(tmp, iret, 1);
                iret = ByteUtil.packTlv((short) 156, TranstypData, 0, tmp, iret, 1);
            }
            // The amount tag is always packed, with six zero bytes when the tag is missing. The
            // other amount below is handled the same way.
            byte[] TranAmtData = emvCore.EmvGetTlvData(-24830);
            if (TranAmtData == null) {
                Logger.debug(getClass(), "0x9F02 is null");
                TranAmtData = new byte[6];
            } else {
                Logger.debug(getClass(), "0x9F02[transAmount]:" + HexUtil.toHex(TranAmtData, 0, TranAmtData.length));
            }
            tmp = ensureTlvRoom(tmp, iret, 6);
            iret = ByteUtil.packTlv((short) -24830, TranAmtData, 0, tmp, iret, 6);
            byte[] CurrCodeData = emvCore.EmvGetTlvData(24362);
            if (CurrCodeData != null) {
                Logger.debug(getClass(), "0x5F2A[currencyCode]:" + HexUtil.toHex(CurrCodeData, 0, CurrCodeData.length));
                tmp = ensureTlvRoom(tmp, iret, 2);
                iret = ByteUtil.packTlv((short) 24362, CurrCodeData, 0, tmp, iret, 2);
            }
            byte[] aip = emvCore.EmvGetTlvData(130);
            if (aip != null) {
                Logger.debug(getClass(), "0x82[appInter]:" + HexUtil.toHex(aip, 0, aip.length));
                tmp = ensureTlvRoom(tmp, iret, 2);
                iret = ByteUtil.packTlv((short) 130, aip, 0, tmp, iret, 2);
            }
            byte[] countryCode = emvCore.EmvGetTlvData(-24806);
            if (countryCode != null) {
                Logger.debug(getClass(), "0x9F1A[terCounCode]:" + HexUtil.toHex(countryCode, 0, countryCode.length));
                tmp = ensureTlvRoom(tmp, iret, 2);
                iret = ByteUtil.packTlv((short) -24806, countryCode, 0, tmp, iret, 2);
            }
            byte[] AmtOtherData = emvCore.EmvGetTlvData(-24829);
            if (AmtOtherData == null) {
                AmtOtherData = new byte[6];
            }
            Logger.debug(getClass(), "0x9F03[amountOther]:" + HexUtil.toHex(AmtOtherData, 0, AmtOtherData.length));
            tmp = ensureTlvRoom(tmp, iret, 6);
            // The end offset passes from iret to iret2 to iret3. From here on only iret3 marks the
            // end of the block.
            int iret2 = ByteUtil.packTlv((short) -24829, AmtOtherData, 0, tmp, iret, 6);
            byte[] TerCapaData = emvCore.EmvGetTlvData(-24781);
            Logger.debug(getClass(), "0x9F33[terCapab]:" + HexUtil.toHex(TerCapaData, 0, TerCapaData.length));
            tmp = ensureTlvRoom(tmp, iret2, 3);
            int iret3 = ByteUtil.packTlv((short) -24781, TerCapaData, 0, tmp, iret2, 3);
            // The tag set depends on signatureRequired. With it, the set includes 9F74 and 8A.
            // Without it, CVM results default to three zero bytes, and issuer authentication data,
            // both script templates and the script result are added.
            if (appContext.currentTran.isSignatureRequired()) {
                Logger.debug(getClass(), "获取电子现金快速支付TAG");
                Logger.debug(getClass(), "Get the electronic cash to quickly pay the TAG");
                byte[] terminalSerial = emvCore.EmvGetTlvData(-24802);
                if (terminalSerial != null) {
                    Logger.debug(getClass(), "0x9F1E[DataOut]:" + HexUtil.toHex(terminalSerial, 0, terminalSerial.length));
                    tmp = ensureTlvRoom(tmp, iret3, terminalSerial.length);
                    iret3 = ByteUtil.packTlv((short) -24802, terminalSerial, 0, tmp, iret3, terminalSerial.length);
                }
                byte[] DFName = emvCore.EmvGetTlvData(132);
                if (DFName != null) {
                    Logger.debug(getClass(), "0x84[DataOut]:" + HexUtil.toHex(DFName, 0, DFName.length));
                    tmp = ensureTlvRoom(tmp, iret3, DFName.length);
                    iret3 = ByteUtil.packTlv((short) 132, DFName, 0, tmp, iret3, DFName.length);
                }
                byte[] appVersionNum = emvCore.EmvGetTlvData(-24823);
                if (appVersionNum != null) {
                    Logger.debug(getClass(), "0x9F09[DataOut]:" + HexUtil.toHex(appVersionNum, 0, appVersionNum.length));
                    tmp = ensureTlvRoom(tmp, iret3, appVersionNum.length);
                    iret3 = ByteUtil.packTlv((short) -24823, appVersionNum, 0, tmp, iret3, appVersionNum.length);
                }
                byte[] transSeqCounter = emvCore.EmvGetTlvData(-24767);
                if (transSeqCounter != null) {
                    Logger.debug(getClass(), "0x9F41[DataOut]:" + HexUtil.toHex(transSeqCounter, 0, transSeqCounter.length));
                    tmp = ensureTlvRoom(tmp, iret3, transSeqCounter.length);
                    iret3 = ByteUtil.packTlv((short) -24767, transSeqCounter, 0, tmp, iret3, transSeqCounter.length);
                }
                byte[] cvmResults = emvCore.EmvGetTlvData(-24780);
                if (cvmResults != null) {
                    Logger.debug(getClass(), "0x9F34[DataOut]:" + HexUtil.toHex(cvmResults, 0, cvmResults.length));
                    tmp = ensureTlvRoom(tmp, iret3, cvmResults.length);
                    iret3 = ByteUtil.packTlv((short) -24780, cvmResults, 0, tmp, iret3, cvmResults.length);
                }
                byte[] terminalType = emvCore.EmvGetTlvData(-24779);
                if (terminalType != null) {
                    Logger.debug(getClass(), "0x9F35[DataOut]:" + HexUtil.toHex(terminalType, 0, terminalType.length));
                    tmp = ensureTlvRoom(tmp, iret3, terminalType.length);
                    iret3 = ByteUtil.packTlv((short) -24779, terminalType, 0, tmp, iret3, terminalType.length);
                }
                byte[] ecIssuerAuthCode = emvCore.EmvGetTlvData(-24716);
                if (ecIssuerAuthCode != null) {
                    Logger.debug(getClass(), "0x9F74[DataOut]:" + HexUtil.toHex(ecIssuerAuthCode, 0, ecIssuerAuthCode.length));
                    tmp = ensureTlvRoom(tmp, iret3, ecIssuerAuthCode.length);
                    iret3 = ByteUtil.packTlv((short) -24716, ecIssuerAuthCode, 0, tmp, iret3, ecIssuerAuthCode.length);
                }
                byte[] cardProductId = emvCore.EmvGetTlvData(-24733);
                if (cardProductId != null) {
                    Logger.debug(getClass(), "0x9F63[DataOut]:" + HexUtil.toHex(cardProductId, 0, cardProductId.length));
                    tmp = ensureTlvRoom(tmp, iret3, cardProductId.length);
                    iret3 = ByteUtil.packTlv((short) -24733, cardProductId, 0, tmp, iret3, cardProductId.length);
                }
                byte[] authRespCode = emvCore.EmvGetTlvData(138);
                if (authRespCode != null) {
                    Logger.debug(getClass(), "0x8A[authResCode]:" + HexUtil.toHex(authRespCode, 0, authRespCode.length));
                    tmp = ensureTlvRoom(tmp, iret3, 2);
                    iret3 = ByteUtil.packTlv((short) 138, authRespCode, 0, tmp, iret3, 2);
                } else {
                    tmp = ensureTlvRoom(tmp, iret3, 2);
                    // A missing 8A is packed as the two ASCII bytes "Y1".
                    iret3 = ByteUtil.packTlv((short) 138, "Y1".getBytes(), 0, tmp, iret3, 2);
                }
            } else {
                byte[] cvmResults = emvCore.EmvGetTlvData(-24780);
                if (cvmResults != null) {
                    Logger.debug(getClass(), "0x9F34[DataOut]:" + HexUtil.toHex(cvmResults, 0, cvmResults.length));
                    tmp = ensureTlvRoom(tmp, iret3, cvmResults.length);
                    iret3 = ByteUtil.packTlv((short) -24780, cvmResults, 0, tmp, iret3, cvmResults.length);
                } else {
                    tmp = ensureTlvRoom(tmp, iret3, 3);
                    iret3 = ByteUtil.packTlv((short) -24780, new byte[3], 0, tmp, iret3, 3);
                }
                byte[] terminalType = emvCore.EmvGetTlvData(-24779);
                if (terminalType != null) {
                    Logger.debug(getClass(), "0x9F35[DataOut]:" + HexUtil.toHex(terminalType, 0, terminalType.length));
                    tmp = ensureTlvRoom(tmp, iret3, terminalType.length);
                    iret3 = ByteUtil.packTlv((short) -24779, terminalType, 0, tmp, iret3, terminalType.length);
                }
                byte[] terminalSerial = emvCore.EmvGetTlvData(-24802);
                if (terminalSerial != null) {
                    Logger.debug(getClass(), "0x9F1E[DataOut]:" + HexUtil.toHex(terminalSerial, 0, terminalSerial.length));
                    tmp = ensureTlvRoom(tmp, iret3, terminalSerial.length);
                    iret3 = ByteUtil.packTlv((short) -24802, terminalSerial, 0, tmp, iret3, terminalSerial.length);
                }
                byte[] DFName = emvCore.EmvGetTlvData(132);
                if (DFName != null) {
                    Logger.debug(getClass(), "0x84[DataOut]:" + HexUtil.toHex(DFName, 0, DFName.length));
                    tmp = ensureTlvRoom(tmp, iret3, DFName.length);
                    iret3 = ByteUtil.packTlv((short) 132, DFName, 0, tmp, iret3, DFName.length);
                }
                byte[] appVersionNum = emvCore.EmvGetTlvData(-24823);
                if (appVersionNum != null) {
                    Logger.debug(getClass(), "0x9F09[DataOut]:" + HexUtil.toHex(appVersionNum, 0, appVersionNum.length));
                    tmp = ensureTlvRoom(tmp, iret3, appVersionNum.length);
                    iret3 = ByteUtil.packTlv((short) -24823, appVersionNum, 0, tmp, iret3, appVersionNum.length);
                }
                byte[] transSeqCounter = emvCore.EmvGetTlvData(-24767);
                if (transSeqCounter != null) {
                    Logger.debug(getClass(), "0x9F41[DataOut]:" + HexUtil.toHex(transSeqCounter, 0, transSeqCounter.length));
                    tmp = ensureTlvRoom(tmp, iret3, transSeqCounter.length);
                    iret3 = ByteUtil.packTlv((short) -24767, transSeqCounter, 0, tmp, iret3, transSeqCounter.length);
                }
                byte[] issuerAuthData = emvCore.EmvGetTlvData(145);
                if (issuerAuthData != null) {
                    Logger.debug(getClass(), "0x91[DataOut]:" + HexUtil.toHex(issuerAuthData, 0, issuerAuthData.length));
                    tmp = ensureTlvRoom(tmp, iret3, issuerAuthData.length);
                    iret3 = ByteUtil.packTlv((short) 145, issuerAuthData, 0, tmp, iret3, issuerAuthData.length);
                }
                byte[] issuerScriptTemplate1 = emvCore.EmvGetTlvData(113);
                if (issuerScriptTemplate1 != null) {
                    Logger.debug(getClass(), "0x71[DataOut]:" + HexUtil.toHex(issuerScriptTemplate1, 0, issuerScriptTemplate1.length));
                    tmp = ensureTlvRoom(tmp, iret3, issuerScriptTemplate1.length);
                    iret3 = ByteUtil.packTlv((short) 113, issuerScriptTemplate1, 0, tmp, iret3, issuerScriptTemplate1.length);
                }
                byte[] issuerScriptTemplate2 = emvCore.EmvGetTlvData(114);
                if (issuerScriptTemplate2 != null) {
                    Logger.debug(getClass(), "0x72[DataOut]:" + HexUtil.toHex(issuerScriptTemplate2, 0, issuerScriptTemplate2.length));
                    tmp = ensureTlvRoom(tmp, iret3, issuerScriptTemplate2.length);
                    iret3 = ByteUtil.packTlv((short) 114, issuerScriptTemplate2, 0, tmp, iret3, issuerScriptTemplate2.length);
                }
                byte[] scriptResult = emvCore.EmvGetTlvData(-8399);
                if (scriptResult != null) {
                    Logger.debug(getClass(), "0xDF31[DataOut]:" + HexUtil.toHex(scriptResult, 0, scriptResult.length));
                    tmp = ensureTlvRoom(tmp, iret3, scriptResult.length);
                    iret3 = ByteUtil.packTlv((short) -8399, scriptResult, 0, tmp, iret3, scriptResult.length);
                }
                byte[] cardProductId = emvCore.EmvGetTlvData(-24733);
                if (cardProductId != null) {
                    Logger.debug(getClass(), "0x9F63[DataOut]:" + HexUtil.toHex(cardProductId, 0, cardProductId.length));
                    tmp = ensureTlvRoom(tmp, iret3, cardProductId.length);
                    iret3 = ByteUtil.packTlv((short) -24733, cardProductId, 0, tmp, iret3, cardProductId.length);
                }
            }
            // The block is copied to its exact length and parsed only for the log. It is then
            // stored with success true and code set to that length.
            byte[] field55Valid = new byte[iret3];
            System.arraycopy(tmp, 0, field55Valid, 0, iret3);
            Logger.debug(getClass(), "Field55: " + HexUtil.dump(field55Valid, iret3));
            parseF55(field55Valid);
            this.field55 = new ApduResult();
            this.field55.success = true;
            this.field55.data = field55Valid;
            this.field55.code = iret3;
            return 0;
        }
        return -1;
    }

    /**
     * Replaces the shared static context that getInstance would otherwise fill.
     */
    public void setAppContext(AppConfig config) {
        appContext = config;
    }

    public void init(AppConfig config) { setAppContext(config); }

    /**
     * Not a getter: it runs the whole doSimpleFlow and returns its code.
     */
    public int getResultCode() { return doSimpleFlow(); }

    /**
     * Runs doPreProc with the given amount, but its 0 or -1 result is not passed on to the caller.
     */
    public void setAmount(String amount) { doPreProc(amount); }

    /**
     * Runs the full payment flow. Results arrive through ListenerRegistry and the handler, not as
     * a return value.
     */
    public void process() { doQPbocFlowWithoutHandler(); }

    /**
     * Builds a short TLV block for reversal data. Tag 149 is packed first with a fixed length of 5
     * and no null test, then tags -24802 and -24816 when present. The result is a copy trimmed to
     * the used length.
     */
    public byte[] buildReverseF55() {
        Logger.debug(getClass(), "setReverseF55 ....");
        byte[] tmp = new byte[256];
        int iret = ByteUtil.packTlv((short) 149, emvCore.EmvGetTlvData(149), 0, tmp, 0, 5);
        byte[] terminalSerial = emvCore.EmvGetTlvData(-24802);
        if (terminalSerial != null) {
            tmp = ensureTlvRoom(tmp, iret, terminalSerial.length);
            iret = ByteUtil.packTlv((short) -24802, terminalSerial, 0, tmp, iret, terminalSerial.length);
        }
        byte[] iad = emvCore.EmvGetTlvData(-24816);
        if (iad != null) {
            tmp = ensureTlvRoom(tmp, iret, iad.length);
            iret = ByteUtil.packTlv((short) -24816, iad, 0, tmp, iret, iad.length);
        }
        byte[] field55Valid = new byte[iret];
        System.arraycopy(tmp, 0, field55Valid, 0, iret);
        Logger.debug(getClass(), "revers55 = " + HexUtil.dump(field55Valid, iret));
        return field55Valid;
    }

    /**
     * Keeps room for one more TLV. needed counts the bytes in use, the value and 8 spare bytes.
     * The buffer grows to the larger of needed and double its size, keeping the existing bytes.
     * Example: used 250 with a 10-byte value needs 268, which is over 256, so the new length is
     * 512.
     */
    private static byte[] ensureTlvRoom(byte[] buf, int used, int valueLen) {
        int needed = used + valueLen + 8;
        if (needed <= buf.length) {
            return buf;
        }
        return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
    }

    /**
     * Maps bits 4 and 5 of an IAD byte to a CID value: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80
     * (stored as -128) and 3 gives 0x20. Example: 0x25 & 0x30 is 0x20, shifted right by 4 gives 2,
     * so the result is 0x80. The masked value can only be 0 to 3, so the switch covers every case.
     */
    public byte cidFromIad(byte iadByte) {
        int bCid = 0;
        switch ((byte) ((iadByte & 0x30) >> 4)) {
            case 0:
                bCid  = 0;
                break;
            case 1:
                bCid  = 64;
                break;
            case 2:
                bCid  = -128;
                break;
            case 3:
                bCid  = 32;
                break;
        }
        return (byte) bCid;
    }

}
