/*
 * Runs a contact chip-card transaction through the EMV kernel held in emvManager as a chain of
 * Handler messages on the main looper. Each case performs one kernel step and posts the code of
 * the next step. MSG_BEGIN_ICC runs startTransaction to load terminal data and build the
 * application list. The flow then goes through application selection, the amount check, processing
 * options, record reading, card authentication, cardholder verification and transaction
 * processing. At prompts and pause points it notifies a listener through ListenerRegistry and
 * posts nothing, so the next step runs only when its code is posted to the handler that getHandler
 * returns. All steps share the singleton's fields and appConfig.currentTran, so they must run in
 * the order the chain gives.
 */
package app.cardsearch;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.device.ServiceManager;
import app.model.ApduResult;
import app.model.AuthResponse;
import app.model.BalanceIntent;
import app.model.CardInfoWriter;
import app.model.OnlineAuthRequest;
import app.model.PosCapabilities;
import app.model.RecordIntent;
import app.model.ScriptResultIntent;
import app.util.AppConfig;
import app.util.BitmapDescriber;
import app.util.ByteUtil;
import app.util.HexUtil;
import app.util.LogFormatter;
import app.util.StringUtil;
import app.util.TrackParser;
import logging.Logger;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PedRsaPinKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance is shared through getInstance. The kernel manager and appConfig are static, so
 * every caller drives the same kernel session and the same current transaction.
 */
public class PbocTransaction {
    private static PbocTransaction instance;
    /**
     * Set by getInstance or setEmvManager. Every handler case dereferences it without a null
     * check, so one of those two must have run before the first message is handled.
     */
    public static PosEmvCoreManager emvManager;

    /**
     * Assigned in getInstance before the constructor runs. The handler cases read
     * appConfig.currentTran through it, so an instance built with new, without any getInstance
     * call, would find it null.
     */
    private static AppConfig appConfig;
    /**
     * Written by setSelectedApp, which raises negative values to 0. MSG_SELECT_APP uses the same
     * index for EmvSelectApp or EmvSelectAppForLog and for the kernel's ready list.
     */
    private int selectedAppIndex;
    /**
     * Holds the last value from EmvCheckPinCnt in the offline PIN branches. The count sent to the
     * PIN prompt is this value minus one.
     */
    private int pinTryCount;

    /**
     * Message codes for the handler's switch. The values only need to be distinct inside this
     * class, but anything posted to getHandler must use exactly these values to reach a case.
     */
    private final int MSG_BEGIN_ICC = 1;
    private final int MSG_APP_LIST_READY = 102;
    private final int MSG_SELECT_APP = 2;
    private final int MSG_CHECK_AMOUNT = 100;
    private final int MSG_SET_TERM_INFO = 3;
    private final int MSG_READ_APP_DATA = 51;
    private final int MSG_CARD_AUTH = 5;
    private final int MSG_HOLDER_VERIFY_INIT = 6;
    private final int MSG_HOLDER_VERIFY = 11;
    private final int MSG_TRANS_PROC = 12;
    private final int MSG_ONLINE_POST = 9000;
    private final int MSG_PBOC_MAGCARD = 9998;
    private final int MSG_READ_BALANCE = 2000;
    private final int MSG_READ_LOG = 3000;
    private final int MSG_FINISH = 9999;

    /**
     * Codes of the optional pause points. Each of these cases either notifies a listener step and
     * stops, or posts the next kernel step at once, depending on
     * PosCapabilities.getPinBypassSupported.
     */
    private final int MSG_BEFORE_GPO = 21;
    private final int MSG_BEFORE_READ_RECORD = 22;
    private final int MSG_BEFORE_GAC1 = 23;
    private final int MSG_BEFORE_GAC2 = 24;
    private final int MSG_AFTER_READ_RECORD = 25;
    private final int MSG_READ_RECORD_DONE = 26;

    /**
     * Static and set from outside this class. startTransaction reads it only when
     * cardTypeSupported: 2, 3 and 4 go to the kernel unchanged, and any other value goes as 1.
     */
    public static int cardType;
    /**
     * Holds 32 slots that selectApplication fills from index 0. getAppNameList returns the run of
     * entries before the first null.
     */
    private String[] appNames;
    /**
     * Position of the next entry to use in cvmList. MSG_CARD_AUTH resets it to 0, and each pass of
     * MSG_HOLDER_VERIFY_INIT advances it by one.
     */
    private int cvmIndex;
    /**
     * Filled by EmvGetCvmList in MSG_CARD_AUTH, which passes in this 32-byte buffer.
     * MSG_HOLDER_VERIFY_INIT reads one byte per pass as the CVM type.
     */
    private byte[] cvmList;
    byte[] outBuffer;
    byte[] inBuffer;
    byte[] tempBuffer;
    byte[] pinBuffer;
    private int holderVerifyState;
    /**
     * Decision value for the second kernel pass. It is 0 when the host reply is accepted, 3 when
     * it is declined, and 1 when no usable reply came. It is passed to EmvGetP1OfGac2 or
     * EmvOnlineTrans, and a value of 3 turns the final error code into -99.
     */
    private int onlineResult;
    private int logIndex;
    /**
     * Fetched from the kernel the first time startTransaction runs, then reused and edited by
     * later transactions. setTransType replaces it with a fresh copy from the kernel.
     */
    PosTermInfo termInfo;
    /**
     * Set to 9000 only when EmvTransProc returns 6. No other code in this class sets it.
     */
    public int resultCode;
    /**
     * Set to 1 for fun type 281 and to 0 otherwise. It chooses the mode for EmvCreateAppList, and
     * it chooses EmvSelectAppForLog over EmvSelectApp in both selection paths.
     */
    private int readLogFlag;
    /**
     * Set by setF55Bill. Its data holds the packed TLV bytes and its code holds their length.
     * MSG_TRANS_PROC reads both to fill the online request.
     */
    ApduResult field55Data;
    /**
     * The host reply, stored by setIntent. MSG_BEFORE_GAC2 and MSG_ONLINE_POST wrap it in
     * AuthResponse, so it must be set before either message is posted.
     */
    private Intent transIntent;
    /**
     * Set from checkCvmCondition when the current CVM is PIN type 1 or 4. MSG_HOLDER_VERIFY
     * consumes it once by sending the signature step first and clearing it.
     */
    private boolean signatureVerify;
    /**
     * True only when EmvCreateAppList returned exactly 0. It is cleared when a chosen application
     * fails to select. selectApplication selects a single application automatically only while it
     * is true.
     */
    private boolean appListReady;

    private Handler handler;

    /**
     * Builds the handler on the main looper of AppConfig's context, so every step and every
     * listener call made from a step runs on that thread, one message at a time. AppConfig must
     * already hold a context when the first instance is made.
     */
    public PbocTransaction() {
        this.appNames = new String[32];
        this.cvmIndex = 0;
        this.cvmList = new byte[32];
        this.outBuffer = new byte[512];
        this.inBuffer = new byte[512];
        this.tempBuffer = new byte[512];
        this.pinBuffer = new byte[100];
        this.holderVerifyState = 0;
        this.onlineResult = 0;
        this.logIndex = 0;
        this.termInfo = null;
        this.resultCode = 0;
        this.readLogFlag = 0;
        this.field55Data = null;
        this.transIntent = null;
        this.signatureVerify = false;
        this.appListReady = false;
        handler = new Handler(AppConfig.getInstance().context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Logger.info(getClass(), "msg.what = " + msg.what);

                // Any exception in a step, including number parsing and array index errors,
                // reaches the catch at the end. That catch reports state PBOC with code 170 and
                // posts nothing, so the chain stops there.
                try {

                    switch (msg.what) {
                        // sendEmptyMessage only queues a message. setSerialNumberTlv therefore
                        // runs before the MSG_APP_LIST_READY, MSG_PBOC_MAGCARD or MSG_FINISH that
                        // startTransaction posted is handled.
                        case MSG_BEGIN_ICC:
                            Logger.info(getClass(), "Begin Icc");
                            Logger.info(getClass(), " >>22mApp.mCurrTran.setAmt: " + appConfig.currentTran.getAmount());
                            startTransaction();
                            setSerialNumberTlv();
                            break;
                        // Decides between reporting no application, selecting a single application
                        // automatically, or listing the names for a choice.
                        case MSG_APP_LIST_READY:
                            selectApplication();
                            break;
                        // Handles the listener's choice recorded through setSelectedApp.
                        // readLogFlag, set by startTransaction, decides between normal selection
                        // and selection for log reading.
                        case MSG_SELECT_APP: {
                            Logger.info(getClass(), "选择的应用为 = " + selectedAppIndex);
                            Logger.info(getClass(), "Select the application is = " + selectedAppIndex);

                            int iret;
                            try {
                                if (readLogFlag == 0) {
                                    iret = emvManager.EmvSelectApp(selectedAppIndex, 0);
                                } else {
                                    iret = emvManager.EmvSelectAppForLog(selectedAppIndex, 1, 0);
                                }
                            } catch (Exception e) {
                                // A kernel exception finishes the transaction with code -5 and
                                // returns at once. setLastErrCode is skipped, so MSG_FINISH
                                // reports the previous recorded code.
                                appConfig.currentTran.setErrorMessage("IC card interaction exception");
                                appConfig.currentTran.setErrorCode(-5);
                                handler.sendEmptyMessage(MSG_FINISH);
                                return;
                            }

                            try {
                                // Records the kernel result in the Pboc service; MSG_FINISH later
                                // reads it back through getLastErrorCode for the outcomes that are
                                // not approvals. A failure to reach the service is only printed
                                // and does not stop the flow.
                                ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A failed selection clears appListReady before MSG_APP_LIST_READY is
                            // posted again. selectApplication then takes its list branch and asks
                            // for a choice again, even when only one application remains.
                            if (iret != 0) {
                                appListReady = false;
                                handler.sendEmptyMessage(MSG_APP_LIST_READY);
                                return;
                            }

                            // Uses the same index that was passed to the kernel's select call.
                            // Listener code 14 receives that application's AID as hex over AidLen
                            // bytes.
                            PosEmvAppList[] appList = emvManager.EmvGetReadyAppList();

                            ListenerRegistry.getInstance().notifyString(14,
                                    HexUtil.toHex(appList[selectedAppIndex].AID, 0, appList[selectedAppIndex].AidLen));

                            handler.sendEmptyMessage(MSG_CHECK_AMOUNT);
                            break;
                        }
                        // Fun type 281 goes to log reading and 280 to balance reading. Otherwise
                        // the kernel flow continues when an amount is present, or when the fun
                        // type or isAmountRequired allows it to run without one.
                        case MSG_CHECK_AMOUNT:
                            Logger.info(getClass(), "mApp.mCurrTran.isbNeedAmt(): " + appConfig.currentTran.isNeedAmount());

                            if (appConfig.currentTran.getFunType() == 281) {
                                handler.sendEmptyMessage(MSG_READ_LOG);
                            } else if (appConfig.currentTran.getFunType() == 280) {
                                handler.sendEmptyMessage(MSG_READ_BALANCE);
                            } else if (appConfig.currentTran.getAmount() != null && Long.parseLong(appConfig.currentTran.getAmount()) > 0
                                    || appConfig.currentTran.getFunType() == 283
                                    || appConfig.currentTran.getFunType() == 293
                                    || appConfig.currentTran.getFunType() == 296 || appConfig.currentTran.isAmountRequired()) {
                                // && binds tighter than ||, so the amount test on its own is
                                // "non-null and above zero". Fun types 283, 293 and 296, or
                                // isAmountRequired, pass even with a null amount. Example: an
                                // amount of "0" with fun type 258 and isAmountRequired false goes
                                // to listener step 9. A non-numeric amount throws, and the catch
                                // reports code 170.
                                handler.sendEmptyMessage(MSG_BEFORE_GPO);
                            } else {
                                // The chain stops here, since nothing in this branch posts a
                                // follow-up message.
                                ListenerRegistry.getInstance().notifyStep(9);//输入金额
                            }
                            break;
                        // First pause point. With the flag on, step 16 is sent to the listener and
                        // nothing is posted. Otherwise terminal data and processing options follow
                        // at once.
                        case MSG_BEFORE_GPO:
                            Logger.info(getClass(), "BEFOREGPO");
                            Logger.info(getClass(), "callBackLevel:" + PosCapabilities.getInstance().getPinBypassSupported());
                            if (PosCapabilities.getInstance().getPinBypassSupported()) {
                                ListenerRegistry.getInstance().notifyStep(16);
                            } else {
                                handler.sendEmptyMessage(MSG_SET_TERM_INFO);
                            }
                            break;
                        // Relies on termInfo loaded by startTransaction. EC support starts off. It
                        // is turned on from the transaction's setting, or when the selected
                        // application tag 79 starts with the listed AID.
                        case MSG_SET_TERM_INFO: {

                            String aidTemp = "";

                            termInfo.bTermEcSpt = 0;// 默认不支持电子现金

                            // aidTemp is only filled in the else branch. When isEcashSupported is
                            // true it stays empty, so neither the rejection below nor any of the
                            // card brand checks can match.
                            if (appConfig.currentTran.isEcashSupported()) {
                                Logger.info(getClass(), "设置支持电子现金为1");
                                Logger.info(getClass(), "Set the support for electronic cash as 1");
                                termInfo.bTermEcSpt = 1;// 支持电子现金
                            } else {
                                byte[] tagbytes = emvManager.EmvGetTlvData(79);
                                if (tagbytes != null) {
                                    aidTemp = HexUtil.toHex(tagbytes, 0, tagbytes.length);
                                    if (aidTemp.startsWith("A000000333010106")) // 只支持电子现金
                                    {
                                        Logger.info(getClass(), "Only Ec Business");
                                        termInfo.bTermEcSpt = 1;// 支持电子现金
                                    }
                                }
                            }

                            // With emvParamSetBySdk false, the bTermEcSpt chosen above stays on
                            // the local termInfo and is not written to the kernel here.
                            if (PosCapabilities.getInstance().emvParamSetBySdk) {
                                emvManager.EmvSetTermInfo(termInfo);
                            }

                            Logger.info(getClass(), "终端参数:" + emvManager.EmvGetTermInfo().toString());
                            Logger.info(getClass(), "The terminal parameters:" + emvManager.EmvGetTermInfo().toString());

                            // equals needs the whole AID to be this 16-digit string, while the EC
                            // check above uses startsWith. An AID longer than the string therefore
                            // gets EC support but is not rejected. Fun types 258, 279 and 278, and
                            // trusted cards, are exempt from the rejection.
                            if ("A000000333010106".equals(aidTemp)
                                    && appConfig.currentTran.getFunType() != 258
                                    && appConfig.currentTran.getFunType() != 279
                                    && appConfig.currentTran.getFunType() != 278
                                    && !appConfig.currentTran.isTrustedCard()) {
                                appConfig.currentTran.setErrorMessage("The application is not supported");
                                appConfig.currentTran.setErrorCode(-5);
                                handler.sendEmptyMessage(MSG_FINISH);
                            } else {

                                // Each prefix is tested on its own. The five prefixes have the
                                // same length and differ, so at most one brand code is set, and an
                                // AID matching none leaves the brand unchanged.
                                if (aidTemp.startsWith("A000000003")) {
                                    appConfig.currentTran.setCardBrand("VIS");
                                }
                                if (aidTemp.startsWith("A000000004")) {
                                    appConfig.currentTran.setCardBrand("MCC");
                                }
                                if (aidTemp.startsWith("A000000005")) {
                                    appConfig.currentTran.setCardBrand("MAE");
                                }
                                if (aidTemp.startsWith("A000000065")) {
                                    appConfig.currentTran.setCardBrand("JCB");
                                }
                                if (aidTemp.startsWith("A000000333")) {
                                    appConfig.currentTran.setCardBrand("CUP");
                                }

                                Logger.info(getClass(), "设置到EMV内核的金额为:" + ByteUtil.toBcdAmount(appConfig.currentTran.getAmount()));
                                Logger.info(getClass(), "设置到EMV内核的其他金额为:" + ByteUtil.toBcdAmount(appConfig.currentTran.getOtherAmount()));
                                Logger.info(getClass(), "Set the amount to EMV kernel:" + ByteUtil.toBcdAmount(appConfig.currentTran.getAmount()));
                                // The kernel receives both amounts in the form
                                // ByteUtil.toBcdAmount produces, and then both are set to null on
                                // the transaction. Any later reader of these amounts, such as
                                // startTransaction's Long.parseLong of the other amount, needs
                                // them set again first.
                                emvManager.EmvInputAmt(ByteUtil.toBcdAmount(appConfig.currentTran.getAmount()), ByteUtil.toBcdAmount(appConfig.currentTran.getOtherAmount()));
                                appConfig.currentTran.setAmount(null);
                                appConfig.currentTran.setOtherAmount(null);

                                Logger.info(getClass(), "终端参数3:" + emvManager.EmvGetTermInfo().toString());
                                Logger.info(getClass(), "The terminal parameters3:" + emvManager.EmvGetTermInfo().toString());
                                // Only -5 is acted on. If the kernel's ready list still has
                                // entries, the flow goes back to MSG_APP_LIST_READY with
                                // appListReady unchanged, so one remaining application can be
                                // selected again without a prompt. With an empty list the
                                // transaction finishes. Every other result, zero or not, continues
                                // to MSG_BEFORE_READ_RECORD.
                                int iret = emvManager.EmvGetProcOpt();
                                Logger.info(getClass(), "EmvGetProcOpt() >>>>   ret : " + iret);
                                if (iret != 0) {
                                    if (iret == -5) {
                                        PosEmvAppList[] readyApps = emvManager.EmvGetReadyAppList();

                                        if (readyApps == null || readyApps.length == 0) {
                                            appConfig.currentTran.setErrorMessage(getErrorMessage(iret));
                                            appConfig.currentTran.setErrorCode(iret);
                                            handler.sendEmptyMessage(MSG_FINISH);
                                            return;
                                        } else {
                                            handler.sendEmptyMessage(MSG_APP_LIST_READY);
                                            return;
                                        }

                                    }

                                }

                                Logger.info(getClass(), "终端参数4:" + emvManager.EmvGetTermInfo().toString());
                                Logger.info(getClass(), "The terminal parameters4:" + emvManager.EmvGetTermInfo().toString());
                                handler.sendEmptyMessage(MSG_BEFORE_READ_RECORD);
                            }
                            break;
                        }

                        // Second pause point. With the flag on, step 17 is sent and the chain
                        // waits. Otherwise record reading starts at once.
                        case MSG_BEFORE_READ_RECORD:
                            Logger.info(getClass(), "BEFOREREADRECORD");
                            Logger.info(getClass(), "isIfSupportContactBeforCallBack:"
                                    + PosCapabilities.getInstance().getPinBypassSupported());
                            if (PosCapabilities.getInstance().getPinBypassSupported()) {
                                ListenerRegistry.getInstance().notifyStep(17);
                            } else {
                                handler.sendEmptyMessage(MSG_READ_APP_DATA);
                            }
                            break;
                        // Only a negative result stops the transaction. Zero or positive results
                        // both continue to MSG_AFTER_READ_RECORD.
                        case MSG_READ_APP_DATA: {

                            Logger.info(getClass(), "goto PbocIccReadAppData ");
                            int ret = emvManager.EmvReadRecordData();
                            Logger.info(getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret);
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret < 0) {
                                Logger.error(getClass(), "readRecordAppData error:" + ret);
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                            } else {
                                handler.sendEmptyMessage(MSG_AFTER_READ_RECORD);
                            }
                            break;
                        }
                        // Third pause point. Step 22 is sent with the flag on. Otherwise the read
                        // records are collected at once.
                        case MSG_AFTER_READ_RECORD:
                            Logger.info(getClass(), "AFTER_READ_RECORD");
                            Logger.info(getClass(), "callBackLevel:" + PosCapabilities.getInstance().getPinBypassSupported());
                            if (PosCapabilities.getInstance().getPinBypassSupported()) {
                                ListenerRegistry.getInstance().notifyStep(22);
                            } else {
                                handler.sendEmptyMessage(MSG_READ_RECORD_DONE);
                            }
                            break;
                        // Collects card data into a CardInfoWriter and sends it to listener code
                        // 5. Nothing is posted afterwards; MSG_CARD_AUTH is the next step in the
                        // chain, and no code in this class posts it.
                        case MSG_READ_RECORD_DONE: {
                            CardInfoWriter writer = new CardInfoWriter(new Intent());

                            String track2 = null;
                            byte[] outData = null;

                            // Tag 90 must be present, because outData.length is read straight
                            // away. Without it an exception is thrown, and the catch reports code
                            // 170. Its hex text goes through hexToTrack2 and becomes the
                            // transaction's track2, the writer's PAN and, masked, the masked PAN.
                            outData = emvManager.EmvGetTlvData(90);

                            String outDataString = HexUtil.toHex(outData, 0, outData.length);
                            track2 = ByteUtil.hexToTrack2(outDataString);

                            appConfig.currentTran.setTrack2(track2);
                            writer.setPan(track2);
                            writer.setMaskedPan(TrackParser.maskPan(track2, true));

                            // When tag 40820 (logged as 0x9F74 in setF55Bill) is present,
                            // ecAuthFlag is set and fun type 258 becomes 279. When it is absent,
                            // the flag is cleared and 279 becomes 258, so the pair of fun types
                            // follows the card.
                            if ((outData = emvManager.EmvGetTlvData(40820)) != null) {
                                Logger.info(getClass(), "有电子现金发卡行授权码");
                                Logger.info(getClass(), "Electronic cash issuing bank authorization code");
                                appConfig.currentTran.setEcAuthFlag(true);
                                if (appConfig.currentTran.getFunType() == 258) {
                                    appConfig.currentTran.setFunType(279);
                                }

                            } else {
                                Logger.info(getClass(), "没有电子现金发卡行授权码");
                                Logger.info(getClass(), "No electronic cash issuing bank authorization code");
                                appConfig.currentTran.setEcAuthFlag(false);
                                if (appConfig.currentTran.getFunType() == 279) {
                                    appConfig.currentTran.setFunType(258);
                                }
                            }

                            // Runs the kernel's exception-file check for transactions that need
                            // it. Any nonzero result ends the transaction with the matching text
                            // from getErrorMessage.
                            if (appConfig.currentTran.needsExceptionCheck()) {
                                Logger.info(getClass(), "电子现金检查异常文件");
                                Logger.info(getClass(), "Electronic cash check exception file");
                                PosTermInfo termInfo3 = emvManager.EmvGetTermInfo();
                                termInfo3.bExceptionFile = 1;
                                Logger.info(getClass(), "Set to termInfo3 of the EMV kernel:" + termInfo3.toString());
                                int ret = emvManager.EmvCheckException();
                                Logger.info(getClass(), "电子现金检查异常文件ret = " + ret);
                                Logger.info(getClass(), "Electronic cash check exception file ret = " + ret);
                                try {
                                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (ret != 0) {
                                    Logger.error(getClass(), "readRecordAppData error:" + ret);
                                    appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                    appConfig.currentTran.setErrorCode(ret);
                                    handler.sendEmptyMessage(MSG_FINISH);
                                    return;
                                }
                            }

                            // A missing tag 24356 throws at the logging line and ends in code 170.
                            // The first two bytes are swapped before hex conversion: bytes 0x25
                            // 0x12 give 0x12 0x25 and the text "1225". Bytes after the second are
                            // dropped, and fewer than two bytes give a null expiry date.
                            outData = emvManager.EmvGetTlvData(24356);
                            Logger.info(getClass(), " " + HexUtil.toHex(outData, 0, outData.length));
                            if (outData.length >= 2) {
                                outData = new byte[]{outData[1], outData[0]};
                                writer.setExpiredDate(HexUtil.toHex(outData, 0, outData.length));
                            } else {
                                writer.setExpiredDate(null);
                            }

                            // The hex card sequence number goes to both the transaction and the
                            // writer. When the tag is absent both are cleared to null, so no value
                            // from an earlier card is kept.
                            if ((outData = emvManager.EmvGetTlvData(24372)) != null) {
                                Logger.info(getClass(), "  " + HexUtil.toHex(outData, 0, outData.length));
                                appConfig.currentTran.setCardSeqNum(HexUtil.toHex(outData, 0, outData.length));
                                writer.setCardSequenceNumber(HexUtil.toHex(outData, 0, outData.length));
                            } else {
                                appConfig.currentTran.setCardSeqNum(null);
                                writer.setCardSequenceNumber(null);
                            }

                            // The hex of tag 87 is trimmed of filler characters and given to the
                            // writer as both track2 and track2Ex. When the tag is absent neither
                            // is set.
                            if ((outData = emvManager.EmvGetTlvData(87)) != null) {
                                String track2Data = HexUtil.toHex(outData, 0, outData.length);

                                // 去除f标识
                                int len;
                                // Walks back from the end while the character is an uppercase 'F'.
                                // For example, "1234D56F" becomes "1234D56", and a string made
                                // only of 'F' becomes empty. A lowercase 'f' stops the loop.
                                for (len = track2Data.length(); len > 0; len--) {
                                    if (track2Data.charAt(len - 1) != 'F') {
                                        break;
                                    }
                                }
                                track2Data = track2Data.substring(0, len);
                                Logger.info(getClass(), "磁道数据长度为:" + track2Data.length());
                                Logger.info(getClass(),
                                        "Magnetic track data length is:" + track2Data.length());

                                writer.setTrack2(track2Data);
                                writer.setTrack2Ex(track2Data);
                            }

                            // Listener code 5 receives the built card data. The chain stops here.
                            ListenerRegistry.getInstance().notifyResult(5, writer.build());
                            break;
                        }
                        // EmvCardAuth must return exactly 0, while EmvProcRestric fails only on
                        // negative values. A -11 from either adds a rejection log line but takes
                        // the same finish path as other failures.
                        case MSG_CARD_AUTH: {
                            int ret = 0;
                            Logger.info(getClass(), "goto PbocIccCardAuth ");
                            ret = emvManager.EmvCardAuth();
                            Logger.info(getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret);
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret != 0) {
                                if (ret == -11) {
                                    Logger.error(getClass(), "交易拒绝:"
                                            + getErrorMessage(ret));
                                    Logger.error(getClass(), "Transaction rejection:"
                                            + getErrorMessage(ret));
                                }
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                                return;
                            }

                            ret = emvManager.EmvProcRestric();
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret < 0) {
                                if (ret == -11) {
                                    Logger.error(getClass(), "交易拒绝:"
                                            + getErrorMessage(ret));
                                    Logger.error(getClass(), "Transaction rejection:"
                                            + getErrorMessage(ret));
                                }
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                                return;
                            }

                            // Restarts CVM processing at the first byte of the list the kernel
                            // copies into cvmList. MSG_HOLDER_VERIFY_INIT uses up one entry per
                            // pass.
                            cvmIndex = 0;
                            emvManager.EmvGetCvmList(cvmList);
                            handler.sendEmptyMessage(MSG_HOLDER_VERIFY_INIT);
                            break;
                        }
                        // Takes the next CVM type from cvmList. It then either reports a result to
                        // the kernel and posts MSG_HOLDER_VERIFY, or prompts a listener and stops.
                        case MSG_HOLDER_VERIFY_INIT: {
                            int tempRet = 0;

                            Logger.info(getClass(), "bigin to PbocHolderVerifyInitial");
                            Logger.info(getClass(), "NowType:" + cvmIndex);
                            Logger.info(getClass(), "pCvmType[NowType]:" + cvmList[cvmIndex]);

                            holderVerifyState = 0;

                            // Debug-only dump of tags 149 and 155, which the log labels tvr and
                            // tsi, with a bit-by-bit description from BitmapDescriber.
                            if (Logger.debugEnabled) {
                                byte[] tagValue = emvManager.EmvGetTlvData(149);

                                if (tagValue != null) {
                                    Logger.info(getClass(), "CVM时tvr值为"
                                            + HexUtil.toHex(tagValue, 0, tagValue.length));
                                    Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                }

                                tagValue = emvManager.EmvGetTlvData(155);
                                if (tagValue != null) {
                                    Logger.info(getClass(), "CVM时tsi值为"
                                            + HexUtil.toHex(tagValue, 0, tagValue.length));
                                    Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                }
                            }

                            Logger.trace("cvmlist:" + HexUtil.toHex(cvmList, 0, cvmList.length));

                            // Post-increment: this pass handles cvmList[cvmIndex] and leaves
                            // cvmIndex on the next entry. A retry through this case, after kernel
                            // result -99 or an unknown type, therefore moves down the list.
                            // cvmList has 32 bytes, so a 33rd pass throws and ends in code 170.
                            byte cvmType = cvmList[cvmIndex++];
                            Logger.info(getClass(), "cvmType:" + cvmType);

                            // Only PIN types 1 and 4 recompute signatureVerify. For other types it
                            // keeps its earlier value, which MSG_HOLDER_VERIFY clears once it has
                            // acted on it.
                            if (cvmType == 1 || cvmType == 4) {
                                signatureVerify = checkCvmCondition(cvmType);
                                Logger.info(getClass(), "ifsignatureForOfflinePin:" + signatureVerify);
                            }

                            switch (cvmType) {

                                // Type 0 reports nothing to the kernel and goes straight to the
                                // verification step.
                                case 0:
                                    handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    break;
                                // Fun types 287 and 290, and fun type 289 with CVM flag 1, report
                                // the plain offline PIN as passed (0) without any prompt, as the
                                // existing comment notes for the e-cash case.
                                case 1: {
                                    if (appConfig.currentTran.getFunType() == 287) {
                                        emvManager.EmvSetPlainVerifyResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    } else if (appConfig.currentTran.getFunType() == 290) {
                                        emvManager.EmvSetPlainVerifyResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    } else if (appConfig.currentTran.getFunType() == 289
                                            && appConfig.currentTran.getCvmFlag() == 1) {

                                        // 电子现金交易如果设置CVM放过,往emv内核发送签名认证通过
                                        emvManager.EmvSetPlainVerifyResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);

                                    } else {

                                        Logger.info(getClass(), "need plainverify!");

                                        // -4 is reported first, then the try counter decides. A
                                        // negative counter is treated as 2. tempRet is the counter
                                        // minus one. Examples: a counter of 3 prompts with 2; a
                                        // counter of 1 gives 0 and reports -22 to the kernel
                                        // without a prompt; a counter of -1 is taken as 2 and
                                        // prompts with 1.
                                        emvManager.EmvSetPlainVerifyResult(-4);
                                        pinTryCount = emvManager.EmvCheckPinCnt();
                                        if (pinTryCount < 0) {
                                            pinTryCount = 2;
                                        }

                                        tempRet = pinTryCount - 1;

                                        if (tempRet == 0) {
                                            emvManager.EmvSetPlainVerifyResult(-22);
                                            handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                            break;
                                        } else {
                                            // Sets PIN state 0 for this method; the online branch
                                            // sets 2 and the enciphered branch sets 1. Listener
                                            // code 6 receives false and the reduced count, while
                                            // the online branch sends true and a fixed 3.
                                            AppConfig.getInstance().setPinState(0);
                                            if (PosCapabilities.getInstance().isBeepEnabled()) {
                                                PosAccessoryManager.getDefault().setBeep(true,
                                                        PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                            }
                                            tempRet = pinTryCount - 1;
                                            ListenerRegistry.getInstance().notifyWithArgs(6, false, tempRet);
                                        }
                                    }
                                    break;
                                }
                                // The same three bypass fun types report 0 through
                                // EmvSetOnlinePinResult. Otherwise PIN state 2 is set, and
                                // listener code 6 receives true and a fixed count of 3 without the
                                // kernel's try counter being read.
                                case 2:// Enciphered PIN verified online
                                {
                                    if (appConfig.currentTran.getFunType() == 287) {
                                        emvManager.EmvSetOnlinePinResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    } else if (appConfig.currentTran.getFunType() == 290) {
                                        emvManager.EmvSetOnlinePinResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    } else if (appConfig.currentTran.getFunType() == 289
                                            && appConfig.currentTran.getCvmFlag() == 1) {
                                        // 电子现金交易如果设置CVM放过,往emv内核发送联机PIN通过
                                        emvManager.EmvSetOnlinePinResult(0);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    } else {
                                        Logger.info(getClass(), "need online pin verify!");
                                        AppConfig.getInstance().setPinState(2);
                                        if (PosCapabilities.getInstance().isBeepEnabled()) {
                                            PosAccessoryManager.getDefault().setBeep(true,
                                                    PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                        }
                                        ListenerRegistry.getInstance().notifyWithArgs(6, true, 3);
                                    }
                                    break;
                                }
                                // The enciphered flow runs only when encPinVerifySupported.
                                // Without it, MSG_HOLDER_VERIFY is posted with no result reported
                                // for this method.
                                case 4:

                                    Logger.info(getClass(), "需要脱机密文PIN!");
                                    Logger.info(getClass(), "Need to offline cipher PIN!");

                                    if (PosCapabilities.getInstance().encPinVerifySupported) {
                                        Logger.info(getClass(), "system support enc pin!");

                                        // Unlike the plain branch, a negative try counter here is
                                        // reported as -9 instead of being replaced by 2. A counter
                                        // of 1 reports -22. Each failure posts MSG_HOLDER_VERIFY
                                        // and returns from handleMessage.
                                        tempRet = -4;
                                        emvManager.EmvSetEncryPinResult(tempRet);
                                        pinTryCount = emvManager.EmvCheckPinCnt();

                                        Logger.info(getClass(), "system support enc pin! cnt:" + pinTryCount);

                                        if (pinTryCount < 0) {
                                            tempRet = -9;
                                            emvManager.EmvSetEncryPinResult(tempRet);
                                            handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                            return;
                                        }

                                        tempRet = pinTryCount - 1;
                                        if (tempRet == 0) {
                                            tempRet = -22;
                                            emvManager.EmvSetEncryPinResult(tempRet);
                                            handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                            return;
                                        }

                                        // A new PedRsaPinKey is stored on AppConfig and filled
                                        // from the card by EmvGetIccRsaPinKey; a nonzero result
                                        // reports -9. On success PIN state 1 is set and the prompt
                                        // receives the counter minus one, as in the plain branch.
                                        AppConfig.getInstance().rsaPinKey = new PedRsaPinKey();

                                        if (emvManager.EmvGetIccRsaPinKey(
                                                AppConfig.getInstance().rsaPinKey) != 0) {
                                            Logger.info(getClass(), "EmvSetEncryPinResult EMV_DATA_ERR");

                                            tempRet = -9;
                                            emvManager.EmvSetEncryPinResult(tempRet);
                                            handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                            return;
                                        }
                                        AppConfig.getInstance().setPinState(1);
                                        if (PosCapabilities.getInstance().isBeepEnabled()) {
                                            PosAccessoryManager.getDefault().setBeep(true,
                                                    PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                        }
                                        ListenerRegistry.getInstance().notifyWithArgs(6, false, tempRet);
                                    } else {
                                        Logger.error(getClass(), "system not support!");
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    }

                                    break;
                                // A paper signature only beeps and sends step 12. No kernel result
                                // is set and nothing is posted.
                                case 30:// Signature (paper)
                                    Logger.info(getClass(), "need sinature verify!");

                                    if (PosCapabilities.getInstance().isBeepEnabled()) {
                                        PosAccessoryManager.getDefault().setBeep(true,
                                                PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                    }
                                    ListenerRegistry.getInstance().notifyStep(12);
                                    break;

                                case 31:// no CVM required
                                    handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                    break;

                                // Reads the document type from tag 40802 and the holder name from
                                // tag 40801. If either tag is missing, -1 goes to
                                // EmvSetCertVerifyResult and verification moves on.
                                case 32: {// Identity verification
                                    byte certif[];
                                    int certType;
                                    String certName = null;
                                    String prompt = null;

                                    certif = emvManager.EmvGetTlvData(40802);

                                    if (certif == null) {
                                        tempRet = -1;
                                        emvManager.EmvSetCertVerifyResult(tempRet);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                        return;
                                    }

                                    // The type bytes are turned into hex text and then parsed as a
                                    // decimal number: byte 0x02 gives "02" and then 2, which
                                    // selects "Passport:". Hex text with letters, such as "0A",
                                    // throws NumberFormatException and ends in code 170.
                                    certType = Integer.parseInt(HexUtil.toHex(certif, 0, certif.length));
                                    certif = emvManager.EmvGetTlvData(40801);
                                    if (certif == null) {
                                        tempRet = -1;
                                        emvManager.EmvSetCertVerifyResult(tempRet);
                                        handler.sendEmptyMessage(MSG_HOLDER_VERIFY);
                                        return;
                                    } else {
                                        // The name bytes are decoded with the platform default
                                        // charset.
                                        certName = new String(certif, 0, certif.length);
                                    }

                                    // Types 0 to 5 append a label to the prompt. Any other type
                                    // leaves only the base text.
                                    prompt = "Please check the documents, ";
                                    switch (certType) {
                                        case 0:
                                            prompt += "Identification card:";
                                            break;
                                        case 1:
                                            prompt += "Certificate of officers:";
                                            break;
                                        case 2:
                                            prompt += "Passport:";
                                            break;
                                        case 3:
                                            prompt += "The entry card:";
                                            break;
                                        case 4:
                                            prompt += "Temporary identity card:";
                                            break;
                                        case 5:
                                            prompt += "Other documents:";
                                            break;
                                        default:
                                            break;
                                    }

                                    // Listener code 4 receives the prompt and the holder name. No
                                    // message is posted, so the chain stops here.
                                    ListenerRegistry.getInstance().notifyWithArgs(4, prompt, certName);

                                    break;
                                }
                                // Any type not listed above, for example 3, is skipped by running
                                // this case again for the next entry.
                                default:
                                    handler.sendEmptyMessage(MSG_HOLDER_VERIFY_INIT);
                                    break;
                            }

                            break;
                        }
                        // When the current PIN CVM also needs a signature, the flag is cleared and
                        // step 12 is sent first, returning before EmvDoHolderVerify. The kernel
                        // call runs on the next MSG_HOLDER_VERIFY, which finds the flag clear.
                        case MSG_HOLDER_VERIFY: {
                            Logger.info(getClass(), "begin to PbocHolderVerify");
                            Logger.info(getClass(), "ifsignatureForOfflinePin:" + signatureVerify);
                            if (signatureVerify) {
                                signatureVerify = false;
                                Logger.info(getClass(), "need sinature verify!");

                                if (PosCapabilities.getInstance().isBeepEnabled()) {
                                    PosAccessoryManager.getDefault().setBeep(true,
                                            PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                                }
                                ListenerRegistry.getInstance().notifyStep(12);
                                return;
                            }
                            // -99 returns to MSG_HOLDER_VERIFY_INIT for the next CVM entry. Any
                            // other negative finishes the transaction. Zero or positive results go
                            // on to MSG_BEFORE_GAC1.
                            int ret = emvManager.EmvDoHolderVerify();
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret == -99) {
                                handler.sendEmptyMessage(MSG_HOLDER_VERIFY_INIT);
                                return;
                            } else if (ret < 0) {
                                if (ret == -11) {
                                    Logger.error(getClass(), "交易拒绝:"
                                            + getErrorMessage(ret));
                                }
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                                return;
                            } else {
                                if (Logger.debugEnabled) {
                                    byte[] tagValue = emvManager.EmvGetTlvData(149);

                                    if (tagValue != null) {
                                        Logger.info(getClass(), "持卡人认证后tvr值为"
                                                + HexUtil.toHex(tagValue, 0, tagValue.length));
                                        Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                    }

                                    tagValue = emvManager.EmvGetTlvData(155);
                                    if (tagValue != null) {
                                        Logger.info(getClass(), "持卡人认证后tsi值为"
                                                + HexUtil.toHex(tagValue, 0, tagValue.length));
                                        Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                    }
                                }
                            }

                            Logger.info(getClass(), " PbocHolderVerify ok");
                            handler.sendEmptyMessage(MSG_BEFORE_GAC1);
                            break;
                        }
                        // Fourth pause point. With the flag on, step 18 is sent and the chain
                        // waits. Otherwise risk management and transaction processing follow.
                        case MSG_BEFORE_GAC1:
                            Logger.info(getClass(), "BEFORE_GAC1");
                            Logger.info(getClass(), "isIfSupportContactBeforCallBack:"
                                    + PosCapabilities.getInstance().getPinBypassSupported());
                            if (PosCapabilities.getInstance().getPinBypassSupported()) {
                                ListenerRegistry.getInstance().notifyStep(18);
                            } else {
                                handler.sendEmptyMessage(MSG_TRANS_PROC);
                            }
                            break;
                        // Risk management runs before EmvTransProc, and its result picks the
                        // branch. 6 only sets resultCode to 9000 and posts nothing; 0 is an
                        // offline approval; -31 prepares an online request; -11 is a rejection;
                        // anything else is an error.
                        case MSG_TRANS_PROC: {

                            emvManager.EmvRiskManagement();
                            Logger.info(getClass(), "Emv Trans Proc");
                            int ret = emvManager.EmvTransProc();
                            Logger.info(getClass(), "Emv Trans Proc:ret = " + ret);
                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (ret == 6) {
                                resultCode = 9000;

                            } else if (ret == 0) {
                                Logger.info(getClass(), "交易结束:" + getErrorMessage(ret));
                                Logger.info(getClass(), "End of trade:" + getErrorMessage(ret));

                                // Offline approval gives a beep, response code "00", and the text
                                // getErrorMessage returns for 0, which is "approval". That is the
                                // same string MSG_FINISH compares with getIcResult.
                                ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);
                                appConfig.currentTran.setRespCode("00");
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                            } else if (ret == -31) {
                                // setF55Bill must run before field55Data is read below. It
                                // refreshes field55Data only for the fun types it lists; otherwise
                                // field55Data keeps its earlier value, which is null before any
                                // call.
                                byte[] outData = null;
                                OnlineAuthRequest onlxRequest = new OnlineAuthRequest(new Intent());

                                Logger.info(getClass(), "Get ready for online!");

                                // Tag 79 is read before field 55 is built. It is used only for the
                                // AID check further down.
                                byte[] aidData = emvManager.EmvGetTlvData(79);

                                setF55Bill();

                                outData = emvManager.EmvGetTlvData(40742);
                                if (outData != null) {
                                    onlxRequest.setTcData(HexUtil.toHex(outData, 0, outData.length));
                                }

                                // Tag 57137 is the one logged as 0xDF31. Only its first byte is
                                // passed on as the AA result.
                                outData = emvManager.EmvGetTlvData(57137);
                                if (outData != null) {
                                    Logger.info(getClass(), "[0xDF31]: " + HexUtil.toHex(outData, 0, outData.length));
                                    byte aaRes = outData[0];
                                    onlxRequest.setAaResult(aaRes);
                                }

                                outData = emvManager.EmvGetTlvData(24372);
                                if (outData != null) {
                                    onlxRequest.setCardSeqNum(HexUtil.toHex(outData, 0, outData.length));
                                }

                                onlxRequest.setIcDataAlt(HexUtil.toHex(field55Data.data, 0, field55Data.code));

                                outData = emvManager.EmvGetTlvData(90);
                                if (outData != null) {
                                    onlxRequest.setPan(HexUtil.toHex(outData, 0, outData.length));
                                }

                                // When the kernel has script results, the reversal data is the
                                // field 55 hex followed by the hex of those results. Otherwise no
                                // reversal data is set.
                                outData = emvManager.EmvGetScriptResult();
                                if (outData != null) {
                                    onlxRequest.setReversalData(new StringBuilder(HexUtil.toHex(field55Data.data, 0, field55Data.code))
                                            .append(HexUtil.toHex(outData, 0, outData.length)).toString());
                                }

                                // M/T IC
                                if (aidData != null && aidData.length > 8
                                        && "A000000333010106".equals(HexUtil.toHex(aidData, 0, 8))) {
                                    // The check runs only for an AID longer than 8 bytes whose
                                    // first 8 bytes match, so an AID of exactly 8 bytes skips it.
                                    // A card that is not trusted is then rejected with -1.
                                    if (!appConfig.currentTran.isTrustedCard()) {
                                        appConfig.currentTran.setErrorMessage("Transaction rejection");
                                        appConfig.currentTran.setErrorCode(-1);
                                        handler.sendEmptyMessage(MSG_FINISH);
                                        return;
                                    }
                                }

                                // For exception-check transactions the fun type becomes 258 and
                                // ecAuthFlag is cleared. This happens after field 55 has already
                                // been built with the exception-check tag set.
                                if (appConfig.currentTran.needsExceptionCheck()) {
                                    appConfig.currentTran.setFunType(258);
                                    appConfig.currentTran.setEcAuthFlag(false);
                                }

                                if (Logger.debugEnabled) {
                                    byte[] tagValue = emvManager.EmvGetTlvData(149);

                                    if (tagValue != null) {
                                        Logger.info(getClass(), "联机前tvr值为" + HexUtil.toHex(tagValue, 0, tagValue.length));
                                        Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                    }

                                    tagValue = emvManager.EmvGetTlvData(155);
                                    if (tagValue != null) {
                                        Logger.info(getClass(), "联机前tsi值为" + HexUtil.toHex(tagValue, 0, tagValue.length));
                                        Logger.info(getClass(), "按位解析为 " + BitmapDescriber.describe(tagValue));
                                    }
                                }

                                // Listener code 7 receives the online request and the chain stops.
                                // MSG_BEFORE_GAC2 and MSG_ONLINE_POST read the host reply from
                                // transIntent, so setIntent must be called before either one is
                                // posted.
                                ListenerRegistry.getInstance().notifyResult(7, onlxRequest.build());
                            } else if (ret == -11) // 交易拒绝
                            {
                                Logger.error(getClass(), "交易拒绝:" + getErrorMessage(ret));
                                Logger.error(getClass(), "Transaction rejection:" + getErrorMessage(ret));
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                            } else {
                                Logger.error(getClass(), "交易异常:" + getErrorMessage(ret));
                                Logger.error(getClass(), "Trade exception:" + getErrorMessage(ret));
                                appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                                appConfig.currentTran.setErrorCode(ret);
                                handler.sendEmptyMessage(MSG_FINISH);
                            }
                            break;
                        }
                        // With the pause-point flag on, the reply code is mapped here to the
                        // decision for the second kernel pass. Accepted codes give 0 and anything
                        // else, null included, gives 3, and step 19 is then sent. Without the
                        // flag, MSG_ONLINE_POST performs the whole online completion.
                        case MSG_BEFORE_GAC2:
                            Logger.info(getClass(), "BEFORE_GAC2");
                            Logger.info(getClass(), "isIfSupportContactBeforCallBack:"
                                    + PosCapabilities.getInstance().getPinBypassSupported());
                            if (PosCapabilities.getInstance().getPinBypassSupported()) {

                                AuthResponse onlxResponse = new AuthResponse(transIntent);

                                Logger.info(getClass(), "mApp.mCurrTran.getF39RetCode(): " + appConfig.currentTran.getF39RetCode());
                                String rspCode = onlxResponse.getRespCode();
                                Logger.info(getClass(), "RspCode = " + rspCode);

                                // "01" also reads tag 90 without using the result, and is
                                // otherwise accepted like "00".
                                if ("01".equals(rspCode)) {
                                    emvManager.EmvGetTlvData(90);
                                    onlineResult = 0;
                                } else if ("00".equals(rspCode) || "10".equals(rspCode)
                                        || "11".equals(rspCode)) {
                                    onlineResult = 0;
                                } else if ("A2".equals(rspCode) || "A4".equals(rspCode)
                                        || "A5".equals(rspCode) || "A6".equals(rspCode)) {
                                    onlineResult = 0;

                                } else if ("Y3".equals(rspCode)) {
                                    onlineResult = 0;
                                } else
                                    onlineResult = 3;

                                emvManager.EmvGetP1OfGac2(onlineResult);
                                ListenerRegistry.getInstance().notifyStep(19);
                            } else {
                                handler.sendEmptyMessage(MSG_ONLINE_POST);
                            }
                            break;
                        // Turns the host reply in transIntent into the kernel's online completion
                        // call. It then stores script results, applies the failure checks and
                        // posts MSG_FINISH.
                        case MSG_ONLINE_POST: {
                            AuthResponse onlRsp = new AuthResponse(transIntent);
                            String scriptData = null;
                            String authCode = null;

                            byte[] authbytes = null;
                            byte[] scriptbytes = null;

                            String rspCode = onlRsp.getRespCode();
                            Logger.info(getClass(), "RspCode = " + rspCode);

                            // response code handed to the kernel
                            String kernelRspCode = "00";

                            Logger.info(getClass(), "联机后处理---1");
                            Logger.info(getClass(), "Online post-processing---1");

                            // A missing code, or one that is not two characters long, means no
                            // usable reply. onlineResult becomes 3 when an auth code or IC data
                            // still came back, and 1 when nothing did. No response code text is
                            // passed on, because kernelRspCode is null.
                            if (rspCode == null || rspCode.length() != 2) {
                                if (onlRsp.getAuthCode() != null
                                        || onlRsp.getIcData() != null) {
                                    onlineResult = 3;
                                } else
                                    onlineResult = 1;
                                kernelRspCode = null;
                            } else {
                                // Example mappings: "10" gives onlineResult 0 and the kernel sees
                                // "00"; "01" gives 0 and passes "01"; "Y3" gives 0 and passes
                                // "Y3"; "05" gives 3 and passes "05". "87" counts as accepted only
                                // for fun type 295.
                                if ("01".equals(rspCode)) {
                                    emvManager.EmvGetTlvData(90);
                                    onlineResult = 0;
                                    kernelRspCode = rspCode;
                                } else if ("00".equals(rspCode) || "10".equals(rspCode)
                                        || "11".equals(rspCode)) {
                                    onlineResult = 0;
                                } else if ("A2".equals(rspCode) || "A4".equals(rspCode)
                                        || "A5".equals(rspCode) || "A6".equals(rspCode)) {
                                    onlineResult = 0;
                                } else {
                                    if ("Y3".equals(rspCode)) {
                                        onlineResult = 0;
                                    } else if ("87".equals(rspCode) && 295 == appConfig.currentTran.getFunType()) {
                                        onlineResult = 0;
                                    } else
                                        onlineResult = 3;
                                    kernelRspCode = rspCode;
                                }
                            }

                            Logger.info(getClass(), "联机后处理---2");

                            // The auth code and IC data arrive as hex text and are turned into
                            // bytes. EmvOnlineTrans receives those byte arrays and their lengths;
                            // a missing value leaves a null array and a length of 0.
                            if (onlRsp.getAuthCode() != null) {
                                authCode = onlRsp.getAuthCode();
                                Logger.info(getClass(), "压缩ARPC " + onlRsp.getAuthCode());
                                Logger.info(getClass(), "Compression ARPC " + onlRsp.getAuthCode());

                                authbytes = HexUtil.hexToBytes(authCode,
                                        onlRsp.getAuthCode().length());
                            }
                            if (onlRsp.getIcData() != null) {
                                scriptData = onlRsp.getIcData();
                                Logger.info(getClass(), "压缩脚本数据 " + onlRsp.getIcData());
                                Logger.info(getClass(), "Compressed script data  " + onlRsp.getIcData());
                                scriptbytes = HexUtil.hexToBytes(scriptData,
                                        scriptData.length());
                            }

                            Logger.info(getClass(), "联机后处理---3");
                            Logger.info(getClass(), "Online post-processing---3");

                            int authLen;
                            if (authbytes != null) {
                                Logger.info(getClass(), "ARPC:" + HexUtil.toHex(authbytes, 0, authbytes.length));
                                authLen = authbytes.length;
                            } else {
                                authLen = 0;
                            }

                            int scriptLen;
                            if (scriptbytes != null) {
                                Logger.info(getClass(), "Script:" + HexUtil.toHexString(scriptbytes, scriptbytes.length));
                                scriptLen = scriptbytes.length;

                                // Judge whether Script includes script value, 71 or 72
                                if (!HexUtil.containsByte(scriptbytes, (byte) 0x71) && !HexUtil.containsByte(scriptbytes, (byte) 0x72)) {
                                    Logger.info(getClass(), "Script数据不包含脚本数据，请核实！");
                                    Logger.info(getClass(), "Script data does not contain Script data, please check!");
                                }

                                Logger.info(getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                                Logger.info(getClass(), "Script contains Script data，After the onTransactionResult callback，Please call ServiceManager.getInstence().getPboc().getScriptResult() gets the script execution result！");
                            } else {
                                scriptLen = 0;
                            }

                            // The response code reaches the kernel as the bytes of its text, so
                            // "00" becomes 0x30 0x30. With no code and a 10-byte ARPC, bytes 8 and
                            // 9 of the ARPC are used instead. Otherwise rBytes stays null.
                            byte[] rBytes = null;
                            if (kernelRspCode != null) {
                                rBytes = kernelRspCode.getBytes();
                                Logger.info(getClass(), "rspCode = "
                                        + HexUtil.toHexString(rBytes, rBytes.length));
                            } else {
                                if (authbytes != null && authbytes.length == 10) {
                                    rBytes = new byte[2];
                                    System.arraycopy(authbytes, 8, rBytes, 0, 2);
                                    Logger.info(getClass(), "rspCode = "
                                            + HexUtil.toHexString(rBytes, rBytes.length));
                                } else {
                                    Logger.info(getClass(), "rspCode = null");
                                }

                            }

                            Logger.info(getClass(), "联机后处理---4");
                            Logger.info(getClass(), "Online post-processing---4");

                            Logger.info(getClass(), "onlineResult = " + onlineResult);
                            if (authbytes != null) {
                                Logger.info(getClass(), "authCode = "
                                        + HexUtil.toHex(authbytes, 0, authbytes.length));
                            } else {
                                Logger.info(getClass(), "authCode = null");
                            }
                            Logger.info(getClass(), "authCodelen = " + authLen);
                            if (scriptbytes != null) {
                                Logger.info(getClass(), "script = "
                                        + HexUtil.toHex(scriptbytes, 0, scriptbytes.length));
                            } else {
                                Logger.info(getClass(), "script = null");
                            }
                            Logger.info(getClass(), "scriptlen = " + scriptLen);
                            // The fourth and fifth arguments are an empty array and 0. The result
                            // is recorded with setLastErrCode and picks the branches below.
                            int ret = emvManager.EmvOnlineTrans(onlineResult, rBytes, "".getBytes(), 0,
                                    authbytes, authLen, scriptbytes, scriptLen);

                            Logger.info(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);

                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            byte[] outData = emvManager.EmvGetTlvData(149);
                            outData = emvManager.EmvGetScriptResult();
                            if (outData != null) {
                                Logger.info(getClass(), "scriptresult: "
                                        + HexUtil.toHex(outData, 0, outData.length));
                            } else {
                                Logger.info(getClass(), "criptresult  is null... ");
                            }

                            // The trimmed buffer is stored only when the kernel returned script
                            // results. Otherwise setScriptResult is not called, and the
                            // transaction keeps whatever it held before.
                            byte[] scriptResult = new byte[256];

                            if (outData != null) {
                                // (short) -8399 is the same 16-bit pattern as 57137 (65536 - 8399
                                // = 57137), the tag logged as 0xDF31 elsewhere. The script result
                                // is therefore stored wrapped under that tag. Only the written
                                // part of the 256-byte buffer is kept.
                                scriptResult = Arrays.copyOf(scriptResult, ByteUtil.putField((short) -8399,
                                        outData, 0, scriptResult, 0, outData.length));
                            }

                            if (outData != null)
                                appConfig.currentTran.setScriptResult(scriptResult);

                            // For trusted cards the fifth TVR byte, index 4, is tested after the
                            // online step. If bit 0x20 or bit 0x10 is set, the transaction fails
                            // with -1: a value of 0x30 or 0x10 fails, while 0x40 passes.
                            if (appConfig.currentTran.isTrustedCard()) {
                                outData = emvManager.EmvGetTlvData(149);
                                if (outData != null && ((outData[4] & 0x20) == 0x20 || (outData[4] & 0x10) == 0x10)) {
                                    outData = emvManager.EmvGetTlvData(40758);
                                    appConfig.currentTran.setErrorMessage("Transaction failure");
                                    appConfig.currentTran.setErrorCode(-1);
                                    handler.sendEmptyMessage(MSG_FINISH);
                                    return;
                                }
                            }

                            Logger.info(getClass(), "  ret :" + ret);

                            if (ret == 0) {
                                String F55 = "";

                                outData = emvManager.EmvGetTlvData(40742);
                                if (outData != null) {
                                    F55 += "9F2608";
                                    F55 += HexUtil.toHex(outData, 0, outData.length);
                                }

                                outData = emvManager.EmvGetTlvData(40743);
                                if (outData != null) {
                                    HexUtil.toHex(outData, 0, outData.length);
                                }

                                outData = emvManager.EmvGetTlvData(149);
                                if (outData != null) {
                                    byte tempTvr = outData[4];
                                }

                            } else if (ret == -11
                                    && onlineResult == 0) {
                                // A -11 after the host accepted (onlineResult 0) fails with -1
                                // when no auth code was sent, or when bit 0x40 of TVR byte 4 is
                                // set. Other -11 results fall through to the shared ending.
                                if (authbytes == null) {
                                    appConfig.currentTran.setErrorMessage("If the transaction fails, please contact the issuing bank");
                                    appConfig.currentTran.setErrorCode(-1);
                                    handler.sendEmptyMessage(MSG_FINISH);
                                    return;
                                } else {
                                    outData = emvManager.EmvGetTlvData(149);
                                    if (outData != null && (outData[4] & 0x40) == 0x40) {
                                        appConfig.currentTran.setErrorMessage("If the transaction fails, please contact the issuing bank");
                                        appConfig.currentTran.setErrorCode(-1);
                                        handler.sendEmptyMessage(MSG_FINISH);
                                        return;
                                    }
                                }
                            }

                            // Shared ending: the message comes from the kernel result, but a host
                            // decline (onlineResult 3) is reported with error code -99 instead of
                            // the kernel's code.
                            appConfig.currentTran.setErrorMessage(getErrorMessage(ret));
                            if (onlineResult == 3)
                                appConfig.currentTran.setErrorCode(-99);
                            else
                                appConfig.currentTran.setErrorCode(ret);

                            handler.sendEmptyMessage(MSG_FINISH);
                            break;
                        }
                        // startTransaction posts this when the application list cannot be built,
                        // with result -1, -2, -4 or -6. Listener code 0 receives state PBOC and
                        // -70001, and MSG_FINISH does not run.
                        case MSG_PBOC_MAGCARD: {
                            Intent intent = new Intent();
                            intent.putExtra("state", "PBOC");
                            intent.putExtra("code", -70001);

                            ListenerRegistry.getInstance().notifyResult(0, intent);
                            break;
                        }
                        // A negative balance is a kernel error, sent to listener code 0 with that
                        // value. Otherwise the default currency string is replaced by the hex of
                        // tag 40785 (logged as 9F51) when the card returns it, and listener code
                        // 10 receives currency and balance.
                        case MSG_READ_BALANCE: {
                            Intent intent = new Intent();

                            int balance = emvManager.EmvReadEcBalance();
                            Logger.info(getClass(), "balance:" + balance);

                            if (balance < 0) {
                                intent.putExtra("state", "PBOC");
                                intent.putExtra("code", balance);
                                ListenerRegistry.getInstance().notifyResult(0, intent);
                                return;
                            } else {
                                Logger.info(getClass(), "获取电子现金货币代码及第二货币信息");
                                Logger.info(getClass(), "Obtain electronic cash currency code and second currency information");
                                String curcode = "0156";
                                BalanceIntent balanceIntent = new BalanceIntent(new Intent());
                                byte[] tagbytes;

                                // With a card reader present, getInstance is called and its result
                                // ignored, and then the static CardSearchService.cardReader reads
                                // the tag. Without one, the service instance's own readEmvData is
                                // used.
                                if (PosCapabilities.getInstance().getCardReaderExist()) {
                                    CardSearchService.getInstance();
                                    tagbytes = CardSearchService.cardReader.readEmvData(40785);
                                } else {
                                    tagbytes = CardSearchService.getInstance().readEmvData(40785);
                                }

                                if (tagbytes != null) {
                                    Logger.info(getClass(), "9F51tagbytes:" + HexUtil.toHexString(tagbytes, tagbytes.length));
                                    curcode = HexUtil.toHex(tagbytes, 0, tagbytes.length);
                                } else {
                                    Logger.info(getClass(), "9F51获取为null");
                                    Logger.info(getClass(), "9F51 gets null");
                                }

                                balanceIntent.setCurrencyAndBalance(curcode, balance);

                                ListenerRegistry.getInstance().notifyResult(10, balanceIntent.build());
                            }
                            break;
                        }
                        // Listener code 11 receives the records indexed from 0 in read order, plus
                        // their count. No records gives a count of 0.
                        case MSG_READ_LOG: {
                            RecordIntent recordIntent = new RecordIntent(new Intent());

                            Logger.info(getClass(), "开始读取交易明细数据");
                            Logger.info(getClass(), "Start reading the trading details");
                            Logger.info(getClass(), "iLogIndex :" + logIndex);

                            List<String> logs = readLastTenLogs();

                            for (int i = 0; i < logs.size(); i++) {
                                recordIntent.setRecord(i, logs.get(i));
                            }
                            recordIntent.setRecordNum(logs.size());
                            ListenerRegistry.getInstance().notifyResult(11, recordIntent.build());
                            break;
                        }
                        // Gathers kernel tags for the final report: 149 TVR, 155 TSI, 40742 TC,
                        // 132 AID, 40758 ATC, 80 label, 65313 preferred name, 40720 IAD, 130 AIP,
                        // 24372 CSN, 40759 unpredictable number, 40756 CVMR and 40755 terminal
                        // capabilities. A missing tag leaves its string null.
                        case MSG_FINISH: {
                            byte[] outData = null;
                            outData = emvManager.EmvGetTlvData(149);
                            String tvr = null;
                            if (outData != null) {
                                tvr = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String tsi = null;
                            outData = emvManager.EmvGetTlvData(155);
                            if (outData != null) {
                                tsi = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String tc = null;
                            outData = emvManager.EmvGetTlvData(40742);
                            if (outData != null) {
                                tc = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String aid = null;
                            outData = emvManager.EmvGetTlvData(132);
                            if (outData != null) {
                                aid = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String atc = null;
                            outData = emvManager.EmvGetTlvData(40758);
                            if (outData != null) {
                                atc = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String applabel = null;
                            outData = emvManager.EmvGetTlvData(80);
                            if (outData != null) {
                                try {
                                    // Text tags 80 and 65313 are decoded as GBK. An unsupported
                                    // charset only prints the exception and leaves the value null.
                                    applabel = new String(outData, "GBK");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            String appPreferedName = null;
                            outData = emvManager.EmvGetTlvData(65313);
                            if (outData != null) {
                                try {
                                    appPreferedName = new String(outData, "GBK");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            String iad = null;
                            outData = emvManager.EmvGetTlvData(40720);
                            if (outData != null) {
                                iad = HexUtil.toHex(outData, 0, outData.length);
                            }
                            String aip = null;
                            outData = emvManager.EmvGetTlvData(130);
                            if (outData != null) {
                                aip = HexUtil.toHex(outData, 0, outData.length);
                            }

                            String csn = null;
                            outData = emvManager.EmvGetTlvData(24372);
                            if (outData != null) {
                                csn = HexUtil.toHex(outData, 0, outData.length);
                            }

                            String unprnum = null;
                            outData = emvManager.EmvGetTlvData(40759);
                            if (outData != null) {
                                unprnum = HexUtil.toHex(outData, 0, outData.length);
                            }

                            String cvmr = null;
                            outData = emvManager.EmvGetTlvData(40756);
                            if (outData != null) {
                                cvmr = HexUtil.toHex(outData, 0, outData.length);
                            }

                            String TermCap = null;
                            outData = emvManager.EmvGetTlvData(40755);
                            if (outData != null) {
                                TermCap = HexUtil.toHex(outData, 0, outData.length);
                            }

                            Logger.info(getClass(), "  ### ALEX ###   mApp.mCurrTran.getIcResult() :" + appConfig.currentTran.getIcResult());
                            // The strings compared here are the texts getErrorMessage returns for
                            // 0 or 5, for -36, and for -11. Any other text is reported as 516.
                            // getIcResult must not be null, because equals is called on its
                            // result.
                            if (appConfig.currentTran.getIcResult().equals("approval")) {
                                // This local variable shadows the field of the same name, so the
                                // host reply stored by setIntent is left untouched.
                                Intent transIntent = new Intent();
                                transIntent.putExtra("TC", tc);
                                transIntent.putExtra("TVR", tvr);
                                transIntent.putExtra("AID", aid);
                                transIntent.putExtra("ATC", atc);
                                transIntent.putExtra("TSI", tsi);
                                Logger.info(getClass(), "APP_LABEL = " + applabel);
                                transIntent.putExtra("APP_LABEL", applabel);
                                transIntent.putExtra("APN", appPreferedName);
                                transIntent.putExtra("IAD", iad);
                                transIntent.putExtra("AIP", aip);
                                transIntent.putExtra("CSN", csn);
                                transIntent.putExtra("Unpr Num", unprnum);
                                transIntent.putExtra("CVMR", cvmr);
                                transIntent.putExtra("Term Cap", TermCap);
                                ScriptResultIntent scriptResult = new ScriptResultIntent(transIntent);
                                scriptResult.setResult(0);

                                // F55
                                outData = emvManager.EmvGetTlvData(40742);

                                if (outData != null) {
                                    Logger.info(getClass(), "0x9F26[outdata]:" + outData);
                                    // Only the first 8 bytes of tag 40742 are taken as hex.
                                    scriptResult.setTcData(HexUtil.toHex(outData, 0, 8));
                                }

                                Logger.info(getClass(), "[getIssuerScript]:" + appConfig.currentTran.getIssuerScript());

                                if (appConfig.currentTran.getIssuerScript() != null) {
                                    scriptResult.setScriptData(HexUtil.toHex(appConfig.currentTran.getIssuerScript(), 0,
                                            appConfig.currentTran.getIssuerScript().length));
                                }

                                Logger.info(getClass(), "onTransactionResult----11");
                                // The reversal data here is the short block from buildReverseF55,
                                // not the full field 55 used in the online request.
                                byte[] bcdF55 = buildReverseF55();
                                String f55Data = HexUtil.toHex(bcdF55, 0, bcdF55.length);

                                scriptResult.setReversalData(f55Data);
                                // Listener code 8 receives 513 with the result intent. The other
                                // outcomes send 519, 514 or 516 together with the last kernel code
                                // recorded through setLastErrCode.
                                ListenerRegistry.getInstance().notifyWithArgs(8, 513,
                                        scriptResult.build());

                            } else if (appConfig.currentTran.getIcResult().equals("refund denial")) {
                                ListenerRegistry.getInstance().notifyWithArgs(8, 519,
                                        new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
                            } else if (appConfig.currentTran.getIcResult().equals("Transaction rejection")) {
                                ListenerRegistry.getInstance().notifyWithArgs(8, 514,
                                        new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
                            } else {
                                ListenerRegistry.getInstance().notifyWithArgs(8, 516,
                                        new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
                            }

                            break;
                        }
                    }

                } catch (Exception ex) {
                    // Catches every exception from any step. No further message is posted, and
                    // listener code 0 receives state PBOC with code 170.
                    Logger.error(getClass(), "PBOC流程出错" + ex.getMessage());
                    Logger.error(getClass(), "PBOC process error" + ex.getMessage());
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);
                    ListenerRegistry.getInstance().notifyResult(0, intent);
                }
            }
        };
    }

    /**
     * Creates three shared pieces in a fixed order: appConfig, then the instance (whose
     * constructor builds the handler), then the kernel manager with EmvEnvInit. Each is created
     * only while its static field is null, so EmvEnvInit runs at most once here.
     */
    public static PbocTransaction getInstance() {
        if (appConfig == null) {
            Logger.info(PbocTransaction.class, "获取posapplication");
            Logger.info(PbocTransaction.class, "Get the posapplication");
            appConfig = AppConfig.getInstance();
        }

        if (instance == null) {
            Logger.info(PbocTransaction.class, "实例化PbocAppActivity");
            Logger.info(PbocTransaction.class, "Instantiation PbocAppActivity");

            instance = new PbocTransaction();
        }

        if (emvManager == null) {
            Logger.info(PbocTransaction.class, "初始化emv内核");
            Logger.info(PbocTransaction.class, "Initialize the emv kernel");

            emvManager = PosEmvCoreManager.getDefault();
            emvManager.EmvEnvInit();
        }

        return instance;
    }

    /**
     * Reads log records 1 to 10 in order. An exception skips that index and the loop goes on,
     * while a null record ends it, so the list holds at most 10 entries in the order they were
     * read.
     */
    private List<String> readLastTenLogs() {
        Logger.info(getClass(), "getLastTenDetailInquiryInfo() >>>>>");

        List<String> tempCurLogString = new ArrayList<String>();

        String readLogTemp = null;

        for (int i = 1; i < 11; i++) {
            try {
                readLogTemp = emvManager.EmvReadCardLog(i);
            } catch (Exception ex) {
                Logger.info(getClass(), "读取日志出现异常 = " + ex.getMessage());
                Logger.info(getClass(), "The read log appears an exception = " + ex.getMessage());
                continue;
            }
            Logger.info(getClass(), "%%%5pboc读取数据:" + readLogTemp);
            Logger.info(getClass(), "%%%5pboc Reading data:" + readLogTemp);
            if (readLogTemp == null) {
                Logger.info(getClass(), "log is null ....");
                break;
            }

            tempCurLogString.add(readLogTemp);
        }

        Logger.info(getClass(), "end getLastTenDetailInquiryInfo()");

        return tempCurLogString;
    }

    /**
     * Writes the device serial number under tag 40734 (logged as 0x9F1E in setF55Bill). This
     * happens only when the number is non-empty and getAidCapabilitySupported is true. The bytes
     * use the default charset.
     */
    private void setSerialNumberTlv() {
        String serial = AppConfig.getInstance().getSerialNumber();
        if (!StringUtil.isEmpty(serial) && PosCapabilities.getInstance().getAidCapabilitySupported()) {
            emvManager.EmvSetTlvData(40734, serial.getBytes(), serial.getBytes().length);
        }
    }

    /**
     * Walks the card's CVM list against the terminal capabilities to decide
     * whether a signature is required in addition to the given PIN CVM.
     *
     * @param cvmType CVM type reported by the kernel
     * @return true when a signature is required
     */
    private boolean checkCvmCondition(int cvmType) {
        boolean isCvm = false;

        // Tag 142 is read as the card's CVM list and 40755 as the terminal capabilities. If either
        // is missing, the method returns false and no extra signature is asked for.
        byte[] cmvlistTemp = emvManager.EmvGetTlvData(142);
        byte[] terminalCap = emvManager.EmvGetTlvData(40755);

        if (cmvlistTemp != null) {
            Logger.info(getClass(), "cmvList:" + HexUtil.toHex(cmvlistTemp, 0, cmvlistTemp.length));
        }

        if (terminalCap != null) {
            Logger.info(getClass(), "terminalCap:" + HexUtil.toHex(terminalCap, 0, terminalCap.length));
        }

        if (null == cmvlistTemp || null == terminalCap) {
            return false;
        }

        // Rules start after the first 8 bytes and come as 2-byte pairs, a method byte followed by
        // a condition byte. The i + 2 bound ignores a trailing odd byte.
        int i = 8;
        while (i + 2 <= cmvlistTemp.length) {
            int condition = 0;

            // 0x3F = 00 11 11 11，表示CVM类型
            byte action = (byte) (cmvlistTemp[i] & 0x3F);

            // Only condition values below 6 are looked at; other rules are skipped. Condition 3
            // also needs terminalCap[1] to hold the bit for the rule's PIN method: 0x80 for
            // methods 1 and 3, 0x10 for methods 4 and 5. Methods 3 and 5 additionally need bit
            // 0x20.
            if (cmvlistTemp[i + 1] < 6) {
                Logger.info(getClass(), "i = " + i + ", action = " + String.format("%02x", action) + ",Condition = " + cmvlistTemp[i + 1]);

                // condition 0x03: the terminal must be able to handle the PIN method of this rule
                if (cmvlistTemp[i + 1] != 3
                        || ((((terminalCap[1] & 0x80) == 0x80) && (action == 0x01 || action == 0x03))
                        || (((terminalCap[1] & 0x10) == 0x10) && (action == 0x04 || action == 0x05)))
                        && (action != 0x03 && action != 0x05 || (terminalCap[1] & 0x20) == 0x20)) {
                    condition = 1;
                }
            }

            // For a matching rule, isCvm becomes true only for method 3 with cvmType 1 when
            // terminalCap[1] has both 0xA0 bits, or for method 5 with cvmType 4 when it has both
            // 0x30 bits. Methods 1 and 4 never set it.
            if (condition == 1) {
                if (action == 0x01 || action == 0x03) {
                    /* CVM methods for plain PIN */
                    if ((action != 0x01 || (terminalCap[1] & 0x80) != 0)
                            && (action != 0x03 || (terminalCap[1] & 0xA0) == 0xA0)
                            && action == 0x03 && cvmType == 0x01) {
                        isCvm = true;
                    }
                } else if ((action == 0x04 || action == 0x05)
                        && (action != 0x04 || (terminalCap[1] & 0x10) != 0)
                        && (action != 0x05 || (terminalCap[1] & 0x30) == 0x30)
                        && action == 0x05 && cvmType == 0x04) {
                    /* CVM methods for enciphered PIN */
                    isCvm = true;
                }

                // The first matching rule decides, unless it gives false and bit 0x40 of its
                // method byte is set, in which case the next rule is tried. Example with cvmType 1
                // and terminalCap[1] 0xA0: rule 03 00 returns true at once, rule 41 00 gives false
                // and moves on, and rule 01 00 returns false.
                if (isCvm || (cmvlistTemp[i] & 0x40) == 0x00) {
                    return isCvm;
                }
            }

            i += 2;
        }

        return isCvm;
    }

    /**
     * Message codes posted to this handler start a transaction or move it on. Every case runs on
     * the main looper.
     */
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Builds one PaymentApp for each application in the kernel's ready list. The AID is the hex of
     * its first AidLen bytes and the label is AppName with null bytes trimmed, decoded with the
     * default charset. A null list gives an empty list.
     */
    public List<PaymentApp> getPaymentApps() {
        PosEmvAppList[] appList = emvManager.EmvGetReadyAppList();

        List<PaymentApp> applications = new ArrayList<PaymentApp>();

        if (appList != null) {
            for (int i = 0; i < appList.length; i++) {
                PaymentApp app = new PaymentApp();
                app.aid = HexUtil.toHex(appList[i].AID, 0, appList[i].AidLen);
                app.label = new String(HexUtil.trimNulls(appList[i].AppName));
                Logger.info(getClass(), "getPaymentApplication-------AID:" + app.aid);
                Logger.info(getClass(), "getPaymentApplication-------label:" + app.label);
                applications.add(app);
            }
            return applications;
        } else {
            return applications;
        }
    }

    /**
     * Logs each TLV entry of the given block. The three shorts from parseTlvAt are used as tag,
     * value start and value length, and the next read starts right after the value. The method
     * always returns 0.
     */
    public int parseF55(byte[] f55) {
        Logger.info(getClass(), "parseF55 ..");
        Logger.info(getClass(), "F55 len = " + f55.length);
        String msg = null;
        int offset = 0;

        while (offset < f55.length) {
            short[] tlv = ByteUtil.parseTlvAt(f55, offset);

            if (tlv != null && tlv.length == 3 && f55.length >= tlv[1] + tlv[2]) {
                byte[] value = new byte[tlv[2]];
                System.arraycopy(f55, tlv[1], value, 0, tlv[2]);

                msg = "TLVParse [" + LogFormatter.formatTag(ByteUtil.tagName(tlv[0]), false)
                        + "][" + tlv[2] + "][" + LogFormatter.formatBytes(value) + "]";
                Logger.info(getClass(), msg);

                offset = tlv[1] + tlv[2];
            }
        }

        return 0;
    }

    /**
     * Traces: with no manager yet, the given one is installed. With a manager already present and
     * a non-null argument, the current one stays. A null argument installs the default manager and
     * runs EmvEnvInit again, even if a manager was present.
     */
    public void setEmvManager(PosEmvCoreManager emvCoreManager) {
        if (emvManager == null) {
            emvManager = emvCoreManager;
        }

        if (emvCoreManager == null) {
            emvManager = PosEmvCoreManager.getDefault();
            emvManager.EmvEnvInit();
        }
    }

    // 进行icc数据处理，设置55域信息。
    public int setF55Bill() {
        // Packs kernel tags into a 256-byte buffer as TLV through ByteUtil.putField, whose return
        // value is used as the next write offset. The used part is then copied into field55Data.
        // The tag order in the block is the order of the calls below.
        Logger.info(getClass(), "setF55_BILL...");

        byte[] F55 = new byte[256];

        int len = 0;

        int funType = appConfig.currentTran.getFunType();
        Logger.info(getClass(), "funType = " + funType);
        byte[] tagdata = null;
        byte[] iadData = null;

        // Only the listed fun types build field 55. Any other returns -1 and leaves field55Data as
        // it was.
        switch (appConfig.currentTran.getFunType()) {
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 264:
            case 270:
            case 274:
            case 275:
            case 276:
            case 278:
            case 279:
            case 283:
            case 287:
            case 288:
            case 289:
            case 290:
            case 291:
            case 292:
            case 293:
            case 294:
            case 295:
            case 296:
            case 297:
            case 301:
                break;
            default:
                return -1;
        }

        Logger.info(getClass(), " %%%%     mPosEmv : " + emvManager);

        tagdata = emvManager.EmvGetTlvData(40742);

        // Fixed-length tags pass their expected length to putField, 8 bytes here. Variable-length
        // tags such as the sequence number and IAD pass the length the kernel returned.
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9F26[appCryp]:" + HexUtil.toHexString(tagdata, tagdata.length));
            len = ByteUtil.putField((short) 40742, tagdata, 0, F55, len, 8);
        }

        tagdata = emvManager.EmvGetTlvData(24372);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x5F34[csn1]:" + HexUtil.toHexString(tagdata, tagdata.length));
            len = ByteUtil.putField((short) 24372, tagdata, 0, F55, len, tagdata.length);
        }

        tagdata = emvManager.EmvGetTlvData(40720);
        iadData = tagdata;
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9F10[IAD]:" + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40720, tagdata, 0, F55, len, tagdata.length);
        }

        tagdata = emvManager.EmvGetTlvData(40743);

        // When the kernel has no tag 40743 (0x9F27), a one-byte CID is derived from IAD byte 4
        // through convertCvmFlag; for example, IAD byte 0x10 gives 0x40. With neither tag present
        // the CID is left out.
        if (tagdata != null) {
            Logger.debug(getClass(), "1>>>>0x9F27[CID]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40743, tagdata, 0, F55, len, 1);
        } else {
            if (iadData != null) {
                byte[] temp2 = new byte[1];
                temp2[0] = convertCvmFlag(iadData[4]);
                Logger.debug(getClass(), "2>>>>0x9F27[CID]:"
                        + HexUtil.toHex(temp2, 0, 1));
                len = ByteUtil.putField((short) 40743, temp2, 0, F55, len, 1);
            }
        }

        tagdata = emvManager.EmvGetTlvData(40759);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9F37[unpredNum]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40759, tagdata, 0, F55, len, 4);
        }

        tagdata = emvManager.EmvGetTlvData(40758);

        if (tagdata != null) {
            Logger.debug(getClass(), "0x9F36[ATC]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40758, tagdata, 0, F55, len, 2);
        }

        tagdata = emvManager.EmvGetTlvData(149);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x95[TVR]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 149, tagdata, 0, F55, len, 5);
        }

        tagdata = emvManager.EmvGetTlvData(154);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9A[transDate]: "
                    + HexUtil.toHexString(tagdata, tagdata.length));
            len = ByteUtil.putField((short) 154, tagdata, 0, F55, len, 3);
        }

        tagdata = emvManager.EmvGetTlvData(156);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9C[transType]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 156, tagdata, 0, F55, len, 1);
        }

        // A missing amount tag 40706 is left out of the block. A present one is written as 6
        // bytes.
        tagdata = emvManager.EmvGetTlvData(40706);
        if (tagdata == null) {
            Logger.debug(getClass(), "0x9F02 is null");
            tagdata = "000000".getBytes();
        } else {
            Logger.debug(getClass(), "0x9F02[transAmount]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40706, tagdata, 0, F55, len, 6);
        }

        // 交易货币代码。
        tagdata = emvManager.EmvGetTlvData(24362);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x5F2A[currencyCode]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 24362, tagdata, 0, F55, len, 2);
        }

        // 应用程序交互特征
        tagdata = emvManager.EmvGetTlvData(130);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x82[appInter]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 130, tagdata, 0, F55, len, 2);
        }

        // 末端国家代码
        tagdata = emvManager.EmvGetTlvData(40730);
        if (tagdata != null) {
            Logger.debug(getClass(), "0x9F1A[terCounCode]:"
                    + HexUtil.toHex(tagdata, 0, tagdata.length));
            len = ByteUtil.putField((short) 40730, tagdata, 0, F55, len, 2);
        }

        // A missing other amount, tag 40707, is still written, as six zero bytes.
        tagdata = emvManager.EmvGetTlvData(40707);
        if (tagdata == null) {
            tagdata = new byte[6];
        }

        Logger.debug(getClass(), "0x9F03[amountOther]:"
                + HexUtil.toHex(tagdata, 0, tagdata.length));
        len = ByteUtil.putField((short) 40707, tagdata, 0, F55, len, 6);

        // Tag 40755 is written in every case, with length 3.
        tagdata = emvManager.EmvGetTlvData(40755);
        Logger.debug(getClass(), "0x9F33[terCapab]:"
                + HexUtil.toHex(tagdata, 0, tagdata.length));
        len = ByteUtil.putField((short) 40755, tagdata, 0, F55, len, 3);

        // Trace-only logging of more tags. Nothing in this block changes the buffer or len.
        if (Logger.traceEnabled) {
            byte[] outData = null;
            String TSI = null;
            String TC = null;
            String AID = null;
            String ATC = null;
            String APP_LABEL = null;
            String APP_LABEL_NAME = null;
            String IAD = null;
            String AIP = null;
            String PAN_SEQ = null;
            String UNPR_NUM = null;
            String CVMR = null;
            String TERM_CAP = null;

            outData = emvManager.EmvGetTlvData(87);
            if (outData != null) {
                Logger.debug(getClass(), "0x57 len:" + outData.length);
            }

            outData = emvManager.EmvGetTlvData(138);
            if (outData != null) {
                Logger.debug(getClass(), "0x8A:" + HexUtil.toHex(outData, 0, outData.length));
            }

            outData = emvManager.EmvGetTlvData(155);
            if (outData != null) {
                TSI = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "tsi:" + TSI);

            outData = emvManager.EmvGetTlvData(40742);
            if (outData != null) {
                TC = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "tc:" + TC);

            outData = emvManager.EmvGetTlvData(132);
            if (outData != null) {
                AID = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "aid:" + AID);

            outData = emvManager.EmvGetTlvData(40758);
            if (outData != null) {
                ATC = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "atc:" + ATC);

            outData = emvManager.EmvGetTlvData(80);
            if (outData != null) {
                try {
                    APP_LABEL = new String(outData, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug(getClass(), "applabel:" + APP_LABEL);

            outData = emvManager.EmvGetTlvData(65313);
            if (outData != null) {
                try {
                    APP_LABEL_NAME = new String(outData, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            Logger.debug(getClass(), "apn:" + APP_LABEL_NAME);

            outData = emvManager.EmvGetTlvData(40720);
            if (outData != null) {
                IAD = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "iad:" + IAD);

            outData = emvManager.EmvGetTlvData(130);
            if (outData != null) {
                AIP = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "aip:" + AIP);

            outData = emvManager.EmvGetTlvData(24372);
            if (outData != null) {
                PAN_SEQ = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "csn:" + PAN_SEQ);

            outData = emvManager.EmvGetTlvData(40759);
            if (outData != null) {
                UNPR_NUM = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "unprnum:" + UNPR_NUM);

            outData = emvManager.EmvGetTlvData(40756);
            if (outData != null) {
                CVMR = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "cvmr:" + CVMR);

            outData = emvManager.EmvGetTlvData(40755);
            if (outData != null) {
                TERM_CAP = HexUtil.toHex(outData, 0, outData.length);
            }

            Logger.debug(getClass(), "termcap:" + TERM_CAP);
        }

        // Exception-check transactions append their own set of tags, ending with 0x8A, which falls
        // back to the two ASCII bytes "Y1" when the kernel has none. Other transactions append CVM
        // results (three zero bytes when absent) and 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x91,
        // 0x71, 0x72, 0xDF31 and 0x9F63 when present.
        if (appConfig.currentTran.needsExceptionCheck()) {
            // 新增电子现金需要55域的相关参数
            tagdata = emvManager.EmvGetTlvData(40734);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F1E[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40734, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(132);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x84[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 132, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40713);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F09[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40713, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40769);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F41[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40769, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40756);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F34[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40756, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40757);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F35[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40757, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40820);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F74[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40820, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40803);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F63[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40803, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(138);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x8A[authResCode]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 138, tagdata, 0, F55, len, 2);
            } else {
                tagdata = "Y1".getBytes();
                len = ByteUtil.putField((short) 138, tagdata, 0, F55, len, 2);
            }

        } else {

            tagdata = emvManager.EmvGetTlvData(40756);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F34[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40756, tagdata, 0, F55, len, tagdata.length);
            } else {
                tagdata = new byte[3];
                len = ByteUtil.putField((short) 40756, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40757);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F35[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40757, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40734);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F1E[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40734, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(132);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x84[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 132, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40713);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F09[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40713, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40769);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F41[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40769, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(145);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x91[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 145, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(113);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x71[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 113, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(114);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x72[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 114, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(57137);
            if (tagdata != null) {
                Logger.debug(getClass(), "0xDF31[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 57137, tagdata, 0, F55, len, tagdata.length);
            }

            tagdata = emvManager.EmvGetTlvData(40803);
            if (tagdata != null) {
                Logger.debug(getClass(), "0x9F63[DataOut]:"
                        + HexUtil.toHex(tagdata, 0, tagdata.length));
                len = ByteUtil.putField((short) 40803, tagdata, 0, F55, len, tagdata.length);
            }
        }

        // Only the first len bytes are kept. The code field of the ApduResult carries that length,
        // and MSG_TRANS_PROC uses it when hex-encoding the block.
        byte[] field55 = new byte[len];
        System.arraycopy(F55, 0, field55, 0, len);

        Logger.info(getClass(), "Field55: " + HexUtil.toHexString(field55, len));
        parseF55(field55);

        field55Data = new ApduResult();
        field55Data.success = true;
        field55Data.data = field55;
        field55Data.code = len;

        return 0;
    }

    /**
     * Stores the host reply that MSG_BEFORE_GAC2 and MSG_ONLINE_POST read. It must be called
     * before either of those messages is posted.
     */
    public void setIntent(Intent intent) {
        transIntent = intent;
    }

    /**
     * 设置选择的应用
     *
     * @param app the selected app
     */
    public void setSelectedApp(int app) {
        // Negative indexes are raised to 0. There is no upper bound here.
        selectedAppIndex = app < 0 ? 0 : app;
    }

    /**
     * Builds the short block that MSG_FINISH sends as reversal data. It holds TVR (149) as 5
     * bytes, then tags 40734 and 40720 when present, trimmed to the bytes written.
     */
    public byte[] buildReverseF55() {

        Logger.info(getClass(), "setReverseF55 ....");

        byte[] F55 = new byte[256];
        int offset = 0;
        byte[] tagdata = null;

        tagdata = emvManager.EmvGetTlvData(149);
        offset = ByteUtil.putField((short) 149, tagdata, 0, F55, offset, 5);

        tagdata = emvManager.EmvGetTlvData(40734);
        if (tagdata != null) {
            offset = ByteUtil.putField((short) 40734, tagdata, 0, F55, offset, tagdata.length);
        }

        tagdata = emvManager.EmvGetTlvData(40720);
        if (tagdata != null) {
            offset = ByteUtil.putField((short) 40720, tagdata, 0, F55, offset, tagdata.length);
        }

        byte fd55[] = new byte[offset];
        System.arraycopy(F55, 0, fd55, 0, offset);

        Logger.info(getClass(), "revers55 = " + HexUtil.toHexString(fd55, offset));
        return fd55;
    }

    /**
     * Reads the kernel's terminal info into the termInfo field again, changes only bTransType and
     * writes it back. Changes made earlier to the old termInfo object and not yet sent to the
     * kernel are lost.
     */
    public void setTransType(byte transType) {

        termInfo = emvManager.EmvGetTermInfo();
        Logger.info(getClass(), "setTransType:" + transType);
        termInfo.bTransType = transType;
        emvManager.EmvSetTermInfo(termInfo);
    }

    /**
     * Derives a cryptogram information data value from the AC type bits (0x30) of an IAD byte.
     *
     * @param cvmFlag IAD byte
     * @return CID
     */
    public byte convertCvmFlag(byte cvmFlag) {

        // Bits 0x30 shifted down give a value from 0 to 3, so the default case never runs. The
        // mapping is 0 to 0x00, 1 to 0x40, 2 to 0x80 and 3 to 0x20. For example, 0x25 masks to
        // 0x20, shifts to 2 and gives 0x80.
        cvmFlag = (byte) ((cvmFlag & 0x30) >> 4);
        byte re = 0;
        switch (cvmFlag) {
            case 0:
                re = 0x00;
                break;
            case 1:
                re = 0x40;
                break;
            case 2:
                re = (byte) 0x80;
                break;
            case 3:
                re = (byte) 0x20;
                break;
            default:
                break;
        }
        return re;
    }

    /**
     * Same key setup as the enciphered PIN branch: a new PedRsaPinKey on AppConfig is filled from
     * the card. A failure reports -9 to the kernel and returns -1.
     */
    public int initIccRsaPinKey() {

        AppConfig.getInstance().rsaPinKey = new PedRsaPinKey();
        if (emvManager.EmvGetIccRsaPinKey(AppConfig.getInstance().rsaPinKey) != 0) {
            emvManager.EmvSetEncryPinResult(-9);// DATA_ERR
            return -1;
        }

        return 0;
    }

    /**
     * 获取错误说明
     *
     * @param ret 计算库返回错误码
     * @return String 错误说明
     */
    public String getErrorMessage(int ret) {
        // Maps a kernel result to text. 0 and 5 share "approval"; -29, -9 and -4 share the
        // termination text; any unlisted code gives "Trading terminates". MSG_FINISH branches on
        // three of these strings.
        String ProcErr = " ";
        Logger.info(getClass(), "in ProcErr,ret=" + ret);

        switch (ret) {
            case 0:
            case 5:
                ProcErr = "approval";
                break;
            case -70022:
                ProcErr = "The balance was insufficient and the transaction failed";
                break;
            case -70004:
                ProcErr = "The card was blacklisted";
                break;
            case -36:
                ProcErr = "refund denial";
                break;
            case -29:
            case -9:
            case -4:
                Logger.info(getClass(), " %%%% 发生错误，交易终止");
                Logger.info(getClass(), " %%%% An error occurred and the transaction terminated");
                ProcErr = "An error occurred and the transaction terminated";
                break;
            case -20:
                ProcErr = "The record file does not exist";
                break;
            case -19:
                ProcErr = "No transaction log";
                break;
            case -11:
                ProcErr = "Transaction rejection";
                break;
            case -10:
                ProcErr = "Trading is not acceptable";
                break;
            case -8:
                ProcErr = "Timeout, trade terminates";
                break;
            case -7:
                ProcErr = "The transaction was cancelled and the transaction terminated";
                break;
            case -6:
                ProcErr = "No application is found, please use the magnetic stripe card for operation";
                break;
            case -5:
                ProcErr = "Application locked";
                break;
            case -3:
                ProcErr = "The IC card has been locked and the transaction terminated";
                break;
            case -2:
                ProcErr = "IC card command error, transaction terminated";
                break;
            case -1:
                ProcErr = "Read card error, please use the magnetic stripe card to operate";
                break;
            default:
                ProcErr = "Trading terminates";
                break;
        }
        return ProcErr;
    }

    /**
     * Prepares the kernel for a new transaction and builds the list of candidate applications,
     * then posts MSG_APP_LIST_READY, MSG_PBOC_MAGCARD or MSG_FINISH. The current transaction must
     * hold a decimal other amount, which is parsed below.
     */
    public void startTransaction() {
        Logger.info(getClass(), "cardType :" + cardType);
        // Applies only when cardTypeSupported: card types 2, 3 and 4 go to the kernel as they are,
        // and anything else goes as 1.
        if (PosCapabilities.getInstance().cardTypeSupported) {
            if (4 == cardType) {
                emvManager.EmvSetCardType(4);
            } else if (3 == cardType) {
                emvManager.EmvSetCardType(3);
            } else if (2 == cardType) {
                emvManager.EmvSetCardType(2);
            } else {
                emvManager.EmvSetCardType(1);
            }
        }

        emvManager.EmvSetTransChannel(1);

        // termInfo is fetched from the kernel only the first time. Later transactions reuse the
        // same object and edit it again.
        if (termInfo == null) {
            termInfo = emvManager.EmvGetTermInfo();
        }

        if (appConfig.currentTran.isForcedOnline()) {
            termInfo.bForcedOnline = 1;
        } else {
            termInfo.bForcedOnline = 0;
        }

        if (appConfig.currentTran.isEcashSupported()) {

            termInfo.bTermEcSpt = 1;// 支持电子现金
        } else {

            termInfo.bTermEcSpt = 0;// 不支持电子现金
        }
        // 支持PSE方式
        termInfo.bSurportPSESel = 1;

        // PSE selection, PIN bypass and holder confirmation are switched on for every transaction,
        // whatever the current transaction holds.
        termInfo.bBypassPIN = 1;

        // Void and pre-authorization flags set the type first, and they take precedence over the
        // amount rule below. The fun type checks that follow override both. Example: fun type 291
        // with other amount 0 first gets 2 and then ends as 1.
        if (AppConfig.getInstance().voidTrans) {
            termInfo.bTransType = -109;
        } else if (AppConfig.getInstance().preAuthTrans) {
            termInfo.bTransType = -108;
        }

        termInfo.bHolderConfirm = 1;

        // Throws NumberFormatException for a null or non-numeric other amount, and the handler's
        // catch then reports code 170. MSG_SET_TERM_INFO sets this amount to null, so it must be
        // set again for the next transaction.
        long amt = Long.parseLong(appConfig.currentTran.getOtherAmount());
        if (AppConfig.getInstance().voidTrans || AppConfig.getInstance().preAuthTrans) {
            // the void or pre-authorization type set above stays
        } else if (amt <= 0) {
            Logger.info(getClass(), "交易类型 EMV_GOODS");
            termInfo.bTransType = 2;
        } else {
            Logger.info(getClass(), "交易类型 EMV_CASHBACK");
            termInfo.bTransType = 8;
        }

        if (260 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -107;
        } else if (291 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = 1;
        } else if (283 == appConfig.currentTran.getFunType()
                || 293 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = 16;
        } else if (294 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -80;
        } else if (295 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = 8;
        } else if (296 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -79;
        } else if (297 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -78;
        } else if (261 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -110;
        } else if (264 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -105;
        } else if (262 == appConfig.currentTran.getFunType()
                || 259 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -106;
        } else if (301 == appConfig.currentTran.getFunType()) {
            termInfo.bTransType = -76;
        }

        Logger.info(getClass(), "设置到EMV内核的termInfo1:" + termInfo.toString());
        Logger.info(getClass(), "Set to termInfo1 in the EMV kernel:" + termInfo.toString());

        // With emvParamSetBySdk, the whole termInfo goes to the kernel. Without it only bTransType
        // does, through setTransType, which also replaces termInfo with the kernel's copy, so the
        // forced-online and EC settings made above are not kept there.
        if (PosCapabilities.getInstance().emvParamSetBySdk) {
            emvManager.EmvSetTermInfo(termInfo);
        } else {
            setTransType(termInfo.bTransType);
        }
        Logger.info(getClass(), "termInfo1.bTransType:" + termInfo.bTransType);
        Logger.info(getClass(), "终端参数1:" + emvManager.EmvGetTermInfo().toString());
        Logger.info(getClass(), "The terminal parameters1:" + emvManager.EmvGetTermInfo().toString());

        // The capability bytes are fixed except byte 1, where 0xF9 and 0xE9 differ only in bit
        // 0x10, which is set when encPinVerifySupported.
        PosEmvParam param = emvManager.EmvGetTermPara();
        param.ExCapability[3] |= 0x40;

        param.Capability[0] = (byte) 0xE0;
        if (PosCapabilities.getInstance().encPinVerifySupported) {
            param.Capability[1] = (byte) 0xF9; // 支持脱机密文PIN
        } else {
            param.Capability[1] = (byte) 0xE9; // 不支持脱机密文PIN
        }

        param.Capability[2] = (byte) 0xC8;

        String merchantName = appConfig.merchant.getMerchantName();
        try {
            // The merchant name is encoded as GB2312 into a zero-filled MerchName. A name longer
            // than MerchName makes arraycopy throw an exception that this catch does not handle,
            // which ends in the handler's code 170. EmvSetTermPara runs only with
            // emvParamSetBySdk.
            byte[] merchantNameBytes = merchantName.getBytes("gb2312");

            Arrays.fill(param.MerchName, (byte) 0x00);
            System.arraycopy(merchantNameBytes, 0, param.MerchName, 0, merchantNameBytes.length);

            if (PosCapabilities.getInstance().emvParamSetBySdk) {
                emvManager.EmvSetTermPara(param);
            }

            Logger.info(getClass(), "emv内核参数:" + emvManager.EmvGetTermPara().toString());
            Logger.info(getClass(), "Emv kernel parameters:" + emvManager.EmvGetTermPara().toString());

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        Logger.info(getClass(), " 111 交易金额 mApp.mCurrTran.getAmt() : " + appConfig.currentTran.getAmount());

        Logger.info(getClass(), " 111 transaction amount  mApp.mCurrTran.getAmt()  : " + appConfig.currentTran.getAmount());

        // EmvPreProc receives the amount in the form ByteUtil.toBcdAmount produces. Its result is
        // only recorded through setLastErrCode, not checked.
        String amtAfterProc = ByteUtil.toBcdAmount(appConfig.currentTran.getAmount());
        Logger.info(getClass(), "amtAfterProc : " + amtAfterProc);
        int preProcRet = emvManager.EmvPreProc(amtAfterProc);
        Logger.info(getClass(), "iiret  :" + preProcRet);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(preProcRet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 建立接触应用列表
        int iret = 0;
        // Fun type 281 switches both list creation and later selection into log mode, and resets
        // logIndex.
        readLogFlag = 0;
        if (appConfig.currentTran.getFunType() == 281) {
            readLogFlag = 1;
            logIndex = 0;
        }
        Logger.info(getClass(), "readlog = " + readLogFlag);
        Logger.info(getClass(), "EmvGetAppListNum() = " + emvManager.EmvGetAppListNum());
        iret = emvManager.EmvCreateAppList(readLogFlag);
        Logger.info(getClass(), "mPosEmv.EmvCreateAppList() >>>> ret :" + iret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Negative results -1, -2, -4 and -6 go to MSG_PBOC_MAGCARD, and other negatives finish.
        // Positive results still continue, but appListReady is set only for exactly 0, so a single
        // application is selected automatically only then.
        if (iret < 0) {
            if (iret == -1
                    || iret == -2
                    || iret == -6
                    || iret == -4) {
                Logger.info(getClass(), "pls use the magcard");
                appConfig.currentTran.setErrorMessage(getErrorMessage(iret));
                appConfig.currentTran.setErrorCode(iret);
                handler.sendEmptyMessage(MSG_PBOC_MAGCARD);
            } else {
                appConfig.currentTran.setErrorMessage(getErrorMessage(iret));
                appConfig.currentTran.setErrorCode(iret);
                handler.sendEmptyMessage(MSG_FINISH);
            }
        } else {
            if (iret == 0) {
                appListReady = true;
            }

            handler.sendEmptyMessage(MSG_APP_LIST_READY);
        }

    }

    /**
     * Picks the next step from the kernel's application count. None sends -6 to listener code 0;
     * one application with appListReady is selected automatically; any other case sends the names
     * to listener code 3. Exceptions report code 170.
     */
    public void selectApplication() {
        try {
            int appNum = emvManager.EmvGetAppListNum();
            Logger.info(getClass(), "appnum = " + appNum);
            byte[] labelName = new byte[100];

            if (appNum == 0) {
                Logger.error(getClass(), "no app in Applist");
                appConfig.currentTran.setErrorMessage("The application list does not exist");
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", -6);
                ListenerRegistry.getInstance().notifyWithArgs(0, intent, null);
            } else if (appNum == 1 && appListReady) {
                int iret = 0;

                if (readLogFlag == 0) {
                    // Kernel errors go to listener code 0 with their code; -4 and -5 have their
                    // own branches but send the same kind of intent. On success the AID goes to
                    // listener code 14 and the flow moves to the amount check.
                    iret = emvManager.EmvSelectApp(0, 0);
                } else {
                    iret = emvManager.EmvSelectAppForLog(0, 1, 0);
                }

                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (iret == -4) {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", -4);
                    ListenerRegistry.getInstance().notifyWithArgs(0, intent, null);
                    return;
                } else if (iret == -5) {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", -5);
                    ListenerRegistry.getInstance().notifyWithArgs(0, intent, null);
                    return;
                } else if (iret != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", iret);
                    ListenerRegistry.getInstance().notifyWithArgs(0, intent, null);
                    return;
                }

                PosEmvAppList[] appList = emvManager.EmvGetReadyAppList();

                ListenerRegistry.getInstance().notifyString(14,
                        HexUtil.toHex(appList[0].AID, 0, appList[0].AidLen));

                handler.sendEmptyMessage(MSG_CHECK_AMOUNT);

            } else {
                // This loop only logs the indexes whose AID starts with the listed 5-byte prefix.
                // It changes nothing.
                PosEmvAppList[] applist = emvManager.EmvGetReadyAppList();

                if (applist != null) {
                    Logger.info(getClass(), "EMV_APPLIST-------1");

                    for (int i = 0; i < applist.length; i++) {
                        if ("A000000333".equals(HexUtil.toHex(applist[i].AID, 0, 5))) {
                            Logger.info(getClass(), "EMV_APPLIST(i = " + i + ")");
                        }
                    }

                }

                // All 32 slots are cleared first, so names from an earlier card cannot follow the
                // new list. An application count above 32 indexes past the array and ends in the
                // catch with code 170.
                for (int i = 0; i < 32; i++) {
                    appNames[i] = null;
                }
                for (int i = 0; i < appNum; i++) {

                    Arrays.fill(labelName, (byte) 0);

                    String ret = emvManager.EmvGetAppName(i);

                    Logger.info(getClass(), "EmvGetAppName(i = " + i + ") name:" + ret);
                    // A null name from the kernel is replaced by a default label carrying the
                    // index, so indexes 0 to appNum-1 hold no null gaps for getAppNameList.
                    if (ret == null) {
                        appNames[i] = "Default setting:application " + Integer.toString(i);
                    } else {
                        appNames[i] = ret;
                    }

                }

                ListenerRegistry.getInstance().notifyResult(3, getAppNameList());
            }

        } catch (Exception ex) {
            Logger.error(getClass(), "PBOC流程出错" + ex.getMessage());
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 170);
            ListenerRegistry.getInstance().notifyResult(0, intent);
        }
    }

    /**
     * Returns the names up to the first null slot, in index order. After selectApplication this is
     * exactly appNum entries, because it fills indexes 0 to appNum-1 with non-null values and
     * clears the rest.
     */
    public List<String> getAppNameList() {
        Logger.info(getClass(), "准备传递Applist---21");
        Logger.info(getClass(), "Prepare to pass the Applist---21");

        int i = 0;
        List<String> provinces = new ArrayList<String>();
        for (i = 0; i < appNames.length; i++) {
            if (appNames[i] == null) {
                break;
            }
        }
        Logger.info(getClass(), "准备传递Applist---22 i = " + i);
        Logger.info(getClass(), "Prepare to pass the Applist---22  i = " + i);
        for (int j = 0; j < i; j++) {
            Logger.info(getClass(), "provinces[i] = " + appNames[j]);
            provinces.add(appNames[j]);
        }
        Logger.info(getClass(), "准备传递Applist---23");
        Logger.info(getClass(), "Prepare to pass the Applist---23");
        return provinces;
    }
}
