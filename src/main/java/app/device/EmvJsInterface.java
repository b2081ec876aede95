/*
 * Exposes EMV card reading and payment transaction control to JavaScript running in a WebView,
 * with every @JavascriptInterface method acting as a bridge entry point. checkCards drives a
 * single shared CardReaderController and reports the detected card kind (258, 259, 260 or 261)
 * through a JsCallback, and it also records that kind in AppConfig.cardType. Most later calls read
 * that shared cardType to decide whether they may run, and whether TLV data and balances come from
 * PosEmvCoreManager or from SoftEmvTlvReader. startTransfer and startEmvProcess copy the
 * PaymentIntent into AppConfig.currentTran and hand control to CardSearchService. Confirmations
 * and online results are posted as message codes to the PbocTransaction handler, and AID and CAPK
 * text is packed into bytes before EmvConfigLoader loads it.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.bridge.BaseBridge;
import app.cardsearch.CardSearchService;
import app.cardsearch.ListenerRegistry;
import app.cardsearch.PaymentApp;
import app.cardsearch.PbocTransaction;
import app.cardsearch.QPbocActivity;
import app.emv.EmvConfig;
import app.emv.EmvParamManager;
import app.emv.PiccPowerHelper;
import app.emv.SoftEmvTlvReader;
import app.emv.SoftTransferHandler;
import app.listener.JsCallback;
import app.listener.TransferListener;
import app.model.ModeFlags;
import app.model.PaymentIntent;
import app.model.PosCapabilities;
import app.model.TerminalInfoIntent;
import app.model.Track2Intent;
import logging.Logger;
import lombok.SneakyThrows;
import app.util.AppConfig;
import app.util.BcdCodec;
import app.util.ByteUtil;
import app.util.EmvConfigLoader;
import app.util.HexUtil;
import app.util.TrackParser;

import com.basewin.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.util.List;

public class EmvJsInterface extends BaseBridge {
    /**
     * Static, so every bridge instance drives the same reader controller. It is volatile because
     * checkCards creates it with double-checked locking, and the volatile write makes the fully
     * built object visible to other threads.
     */
    private static volatile CardReaderController cardChecker;
    /**
     * These singletons are fetched once per bridge instance in the field initializers. The rest of
     * the class reads and writes their shared state, such as cardType, currentTran and the PBOC
     * handler.
     */
    private PbocTransaction pbocTransaction = PbocTransaction.getInstance();
    private QPbocActivity qPbocActivity = QPbocActivity.getInstance();
    private CardSearchService cardSearch = CardSearchService.getInstance();
    private AppConfig appConfig = AppConfig.getInstance();
    /**
     * Set by startEmvProcess and startTransfer when the amount is missing, empty or not positive.
     * While it is true, setAmount posts message 21 to the PbocTransaction handler after storing
     * the new amount.
     */
    private boolean amountEmpty = false;
    /**
     * Holds -1 until setLastErrCode stores a value. Nothing else in this class changes it, so
     * getLastErrorCode returns exactly what JavaScript last wrote.
     */
    public int lastErrorCode = -1;
    /**
     * Replaced on every checkCards call. The detection listener reads EmvJsInterface.this.callback
     * when an event arrives, not when the listener is created, so events go to the callback of the
     * most recent checkCards call on this instance.
     */
    private JsCallback callback = null;

    /**
     * Only the context is stored here; the field initializers have already fetched the singletons
     * this bridge works with.
     */
    public EmvJsInterface(Context context) {
        Logger.info(getClass(), "获取一次PBOC_SERVICE！！！");
        Logger.info(getClass(), "Get a PBOC_SERVICE!!!");
        this.context = context;
    }

    /**
     * Packs the AID text two characters per byte, rounding up. For example, 14 characters give 7
     * bytes and 15 characters give 7 + 1 = 8 bytes. It returns true only when the loader reports
     * 0.
     */
    private boolean writeAid(int count, String aid, byte[] capability, byte[] exCapability) {
        Logger.info(getClass(), "writeAid() >> ");
        EmvConfigLoader loader = EmvConfigLoader.getInstance();
        int len = (aid.length() / 2) + aid.length() % 2;
        byte[] aidBytes = new byte[len];
        BcdCodec.pack(aid.getBytes(), 0, aid.length(), aidBytes, 0, false);
        Logger.info(getClass(), "AID[0]" + BcdCodec.format(aidBytes, len));
        return loader.loadAidParam(aidBytes, len, capability, capability, exCapability) == 0;
    }

    /**
     * The whole CAPK record arrives as one character string and is packed with the same rounding
     * as AIDs. It is accepted only when loadCapk returns 0.
     */
    private boolean writeCapk(int count, String capk) {
        Logger.info(getClass(), "writeCapk() >> ");
        EmvConfigLoader loader = EmvConfigLoader.getInstance();
        int len = (capk.length() / 2) + capk.length() % 2;
        byte[] capkBytes = new byte[len];
        BcdCodec.pack(capk.getBytes(), 0, capk.length(), capkBytes, 0, false);
        Logger.info(getClass(), "CAPK[0]" + BcdCodec.format(capkBytes, len));
        return loader.loadCapk(capkBytes, len) == 0;
    }

    /**
     * Uses the same packing as writeAid, but loads through loadContactAppParam, which takes both
     * the capability and the extra capability bytes.
     */
    private boolean writeContactAid(int count, String aid, byte[] capability, byte[] exCapability) {
        Logger.info(getClass(), "writeAid() >> ");
        EmvConfigLoader loader = EmvConfigLoader.getInstance();
        int len = (aid.length() / 2) + aid.length() % 2;
        byte[] aidBytes = new byte[len];
        BcdCodec.pack(aid.getBytes(), 0, aid.length(), aidBytes, 0, false);
        Logger.info(getClass(), "AID[0]" + BcdCodec.format(aidBytes, len));
        return loader.loadContactAppParam(aidBytes, len, capability, exCapability) == 0;
    }

    /**
     * The contactless loader receives only one capability array; a null capability is passed
     * through unchanged from the two-argument update overload.
     */
    private boolean writeContactlessAid(int count, String aid, byte[] capability) {
        Logger.info(getClass(), "writeAid() >> ");
        EmvConfigLoader loader = EmvConfigLoader.getInstance();
        int len = (aid.length() / 2) + aid.length() % 2;
        byte[] aidBytes = new byte[len];
        BcdCodec.pack(aid.getBytes(), 0, aid.length(), aidBytes, 0, false);
        Logger.info(getClass(), "AID[0]" + BcdCodec.format(aidBytes, len));
        return loader.loadContactlessAppParam(aidBytes, len, capability) == 0;
    }

    /**
     * Always clears the core's supported-application list. The separate list held by
     * EmvParamManager is cleared only when overseas cards are supported, because only then is that
     * list populated through setPosTermPara-style paths.
     */
    @JavascriptInterface
    public void DelAid() {
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            Logger.info(getClass(), "DelAid>>>");
            EmvParamManager.getInstance().clearAidList();
        }
    }

    /**
     * Always clears the core's CAPKs, and also clears EmvParamManager's CAPK store when overseas
     * cards are supported, so both stores stay in step.
     */
    @JavascriptInterface
    public void DelCapk() {
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            Logger.info(getClass(), "DelCapk>>>");
            EmvParamManager.getInstance().clearCapk();
        }
    }

    /**
     * Does nothing if checkCards has never created the controller. Otherwise it closes every
     * reader type at once.
     */
    @JavascriptInterface
    public void StopCheckCards() {
        if (cardChecker != null) {
            cardChecker.closeAll();
        }
    }

    /**
     * Closes a single reader by the same codes that checkCards stores in cardType. Unknown codes,
     * or a controller that was never created, leave every reader untouched.
     */
    @JavascriptInterface
    public void StopCheckCards(int cardType) {
        if (cardChecker != null) {
            // 258 magnetic stripe, 259 contact IC, 260 contactless, 261 M1
            switch (cardType) {
                case 258:
                    cardChecker.closeMag();
                    break;
                case 259:
                    cardChecker.closeIcc();
                    break;
                case 260:
                    cardChecker.closePicc();
                    break;
                case 261:
                    cardChecker.closeM1();
                    break;
                default:
                    break;
            }
        }
    }

    @JavascriptInterface
    public void cancelPinpad() throws Exception {
        throw new Exception("This interface is not supported,please use the pinpad module method");
    }

    /**
     * Both argument checks run before any reader state changes, so a rejected call leaves the
     * existing controller and callback as they were.
     */
    @JavascriptInterface
    public void checkCards(boolean swiper, boolean inserter, boolean ctlsEnabled, boolean irdaEnabled, int timeout, final JsCallback callback) {
        checkMin(timeout, "timeout", 0);
        checkNotNull(callback, "callback");
        // The first call builds the controller with these flags. Later calls reuse it and only
        // update its reader flags and timeout, so settings from an earlier call never leak into a
        // new search.
        if (cardChecker == null) {
            synchronized (EmvJsInterface.class) {
                if (cardChecker == null) {
                    cardChecker = new CardReaderController(swiper, inserter, ctlsEnabled, irdaEnabled, timeout);
                }
            }
        } else {
            cardChecker.setMagEnabled(swiper);
            cardChecker.setIccEnabled(inserter);
            cardChecker.setPiccEnabled(ctlsEnabled);
            cardChecker.setM1Enabled(irdaEnabled);
            cardChecker.setTimeout(timeout);
        }
        this.callback = callback;
        // The SDK invokes these listener methods when it detects a card or fails. Each branch
        // converts the SDK's detection code into the 258–261 code used by the rest of the bridge.
        cardChecker.startDetectNew(new PosEmvCoreManager.EventListener() {
            @Override
            public void onCardDetected(PosEmvCoreManager dev, int cardType) {
                Logger.info(getClass(), "onCardDetected = " + cardType);
                TerminalInfoIntent terminalInfoIntent;
                // detected: 1 contact IC, 2 contactless, 4 magnetic stripe, 8 M1
                switch (cardType) {
                    // Each of the three tracks is optional. The PAN, service code, expiry date and
                    // masked PAN are derived only from track 2, so a swipe without track 2 reports
                    // no card number.
                    case 4:
                        // 磁卡
                        Logger.info(getClass(), "检测到磁条卡");
                        Logger.info(getClass(), "Detect the magnetic stripe card");
                        DataVerify.a().e();
                        appConfig.cardType = 258;
                        // Indexes 0 to 2 stand for tracks 1 to 3. Track 1 has no else branch, so
                        // it relies on the array's default false value.
                        boolean[] hasTrack = new boolean[3];
                        Intent transferIntent = new Intent();
                        Track2Intent track2Intent = new Track2Intent(transferIntent);
                        String[] track = new String[3];
                        Logger.info(getClass(), "处理一磁道数据");
                        Logger.info(getClass(), "Processing track1 data");
                        byte[] track1Buf = cardChecker.getMagTraceData(1);
                        if (track1Buf != null) {
                            track[0] = new String(track1Buf);
                            hasTrack[0] = true;
                            Logger.info(getClass(), "一磁道数据长度为：" + track1Buf.length);
                            Logger.info(getClass(), "Track1 data length is：" + track1Buf.length);
                        }

                        Logger.info(getClass(), "处理二磁道数据");
                        Logger.info(getClass(), "Processing track2 data");
                        byte[] track2Buf = cardChecker.getMagTraceData(2);
                        if (track2Buf != null) {
                            track[1] = new String(track2Buf);
                            Logger.info(getClass(), "获取的二磁道数据长度为:" + track2Buf.length);
                            Logger.info(getClass(), "The obtained magnetic track2 data length is:" + track2Buf.length);
                            track2Intent.setTrack2WithHexString(new String(track2Buf));
                            track2Intent.setServiceCode(TrackParser.getServiceCode(track2Buf));
                            track2Intent.setExpiredDate(TrackParser.getExpiredDate(track2Buf));
                            hasTrack[1] = true;
                            Logger.info(getClass(), "Comservice::track2length = " + track2Buf.length);
                            track2Intent.setPan(TrackParser.getPan(track2Buf, track2Buf.length));
                            Logger.info(getClass(), "磁条卡cardno = " + TrackParser.maskPan(TrackParser.getPan(track2Buf, track2Buf.length), true));
                            Logger.info(getClass(), "Magnetic stripe card cardno = " + TrackParser.maskPan(TrackParser.getPan(track2Buf, track2Buf.length), true));
                            Logger.info(getClass(), "磁条卡maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2Buf, track2Buf.length), true));
                            Logger.info(getClass(), "Magnetic stripe card maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2Buf, track2Buf.length), true));
                            track2Intent.setMaskedPan(TrackParser.maskPan(TrackParser.getPan(track2Buf, track2Buf.length), true));
                            // The unmasked PAN is also stored on currentTran, so later transaction
                            // steps can read it without the intent.
                            appConfig.currentTran.setPan(TrackParser.getPan(track2Buf, track2Buf.length));
                        } else {
                            hasTrack[1] = false;
                        }

                        byte[] track3Buf = cardChecker.getMagTraceData(3);
                        if (track3Buf != null) {
                            track2Intent.setTrack3WithHexString(new String(track3Buf));
                            hasTrack[2] = true;
                            track[2] = new String(track3Buf);
                        } else {
                            hasTrack[2] = false;
                        }
                        track2Intent.setHasTrack(hasTrack);
                        track2Intent.setTracks(track);
                        // The beep sounds only when PosCapabilities reports it as enabled, and it
                        // uses that class's static timing values.
                        if (PosCapabilities.getInstance().getEnabled()) {
                            PosAccessoryManager.getDefault().setBeep(true, PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                        }

                        // Result code 258 carries the full track intent; this is the only
                        // detection branch that returns card data directly.
                        EmvJsInterface.this.callback.onResult(258, track2Intent.getIntent());
                        Logger.info(getClass(), "unregisterListener");
                        break;
                    // A contact card returns a null intent, because its data is read later, when
                    // startEmvProcess continues with the detected card.
                    case 1:
                        //检测到IC卡
                        DataVerify.a().d();
                        appConfig.cardType = 259;
                        appConfig.currentTran.setMode(ModeFlags.modeDouble);
                        Logger.info(getClass(), "icc");
                        EmvJsInterface.this.callback.onResult(259, null);
                        break;
                    // The contactless result intent carries only the card type; card data is read
                    // later in the EMV flow.
                    case 2:
                        DataVerify.a().f();
                        appConfig.cardType = 260;
                        appConfig.currentTran.setMode(ModeFlags.modeBatch);
                        //检测到PICC
                        Logger.info(getClass(), "已检测到 PICC ");
                        Logger.info(getClass(), "PICC has been detected ");
                        terminalInfoIntent = new TerminalInfoIntent(new Intent());
                        terminalInfoIntent.setCardType(260);
                        EmvJsInterface.this.callback.onResult(260, terminalInfoIntent.getIntent());
                        Logger.info(getClass(), "unregisterListener");
                        break;
                    // An M1 card reports the reader's serial number. Unlike the chip branches, it
                    // does not change currentTran's mode.
                    case 8:
                        //检测到M1
                        appConfig.cardType = 261;
                        Logger.info(getClass(), "已检测到 M1 ");
                        Logger.info(getClass(), "M1 has been detected ");
                        terminalInfoIntent = new TerminalInfoIntent(new Intent());
                        terminalInfoIntent.setCardType(261);
                        terminalInfoIntent.setMserialNo(cardChecker.getCardReaderInfo().mSerialNum);
                        EmvJsInterface.this.callback.onResult(261, terminalInfoIntent.getIntent());
                        Logger.info(getClass(), "unregisterListener");
                        break;
                    // Unknown detection codes only log a message; no callback fires, so JavaScript
                    // receives neither a result nor an error.
                    default:
                        Logger.info(getClass(), "unregisterListener");
                        break;
                }
            }

            @Override
            public void onError(PosEmvCoreManager dev, int type, int errorCode) {
                Logger.error(getClass(), "onError = " + type);
                Intent intent = new Intent();
                switch (type) {
                    case 1:
                        appConfig.cardType = 257;
                        intent.putExtra("state", "card_search");
                        intent.putExtra("code", -8);
                        break;
                    default:
                        appConfig.cardType = 257;
                        intent.putExtra("state", "card_search");
                        intent.putExtra("code", 170);
                        break;
                }

                Logger.error(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                EmvJsInterface.this.callback.onError(intent);
            }

            // Informational events from the SDK are only logged and are not forwarded to
            // JavaScript.
            public void onInfo(PosEmvCoreManager pecm, int type, int code) {
                Logger.info(getClass(), "onInfo");
            }
        });
    }

    /**
     * Allowed only after a contact (259) or contactless (260) detection. It posts message 11 to
     * the PbocTransaction handler after a 100 ms delay.
     */
    @JavascriptInterface
    public void comfirmPinpad(byte[] pin) throws Exception {
        Logger.info(getClass(), "进入comfirmPinpad");
        Logger.info(getClass(), "Enter the comfirmPinpad");
        if (appConfig.cardType != 259 && appConfig.cardType != 260)
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        pbocTransaction.getHandler().sendEmptyMessageDelayed(11, 100);
    }

    /**
     * Posts the same message 11, with the same delay, as comfirmPinpad, so the handler cannot tell
     * the two apart by the message alone.
     */
    @JavascriptInterface
    public void comfirmSinature() throws Exception {
        Logger.info(getClass(), "Enter the comfirmSinature");
        if (appConfig.cardType != 259 && appConfig.cardType != 260)
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        pbocTransaction.getHandler().sendEmptyMessageDelayed(11, 100);
    }

    @JavascriptInterface
    public int compressJpg(String jpgPath, String savePath) {
        return PosEmvCoreManager.getDefault().EmvCompressToJbg(jpgPath, savePath);
    }

    /**
     * Unlike the PIN and signature confirmations, message 5 is posted immediately, without a
     * delay.
     */
    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        Logger.info(getClass(), "confirmCardInfo");
        if (appConfig.cardType != 259 && appConfig.cardType != 260)
            throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
        pbocTransaction.getHandler().sendEmptyMessage(5);
    }

    @SneakyThrows
    @JavascriptInterface
    public void confirmCerInfo() {
        if (appConfig.cardType != 259 && appConfig.cardType != 260)
            throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
        // The certificate result is stored on the static EMV manager before message 11 is posted,
        // so the handler finds it already set when it resumes.
        PbocTransaction.emvManager.EmvSetCertVerifyResult(0);
        pbocTransaction.getHandler().sendEmptyMessage(11);
    }

    /**
     * The tag bytes are built only for the log line. A contact card, or a terminal without
     * overseas support, reads from the core; otherwise SoftEmvTlvReader answers. For example,
     * cardType 260 with overseas support uses the soft reader. A missing tag returns null to
     * JavaScript.
     */
    @JavascriptInterface
    public byte[] getEmvTlvData(int tag) {
        byte[] tag2Byte = HexUtil.intToBytes(tag);
        Logger.info(getClass(), "tag:" + HexUtil.toHexString(tag2Byte, 0, tag2Byte.length));
        Logger.info(getClass(), "mApp.CardType:" + appConfig.cardType);
        byte[] tagVal = null;
        if (appConfig.cardType == 259 || !PosCapabilities.getInstance().getOverseaCardsSupported()) {
            tagVal = PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
        } else {
            tagVal = SoftEmvTlvReader.getInstance().readTlv(tag);
        }
        if (tagVal == null) {
            Logger.info(getClass(), "getEmvTlvData null");
        } else {
            Logger.info(getClass(), "getEmvTlvData :" + HexUtil.toHexString(tagVal, 0, tagVal.length));
        }
        return tagVal;
    }

    @JavascriptInterface
    public int getLastErrorCode() {
        return this.lastErrorCode;
    }

    @JavascriptInterface
    public List<PaymentApp> getPaymentApplication() {
        return PbocTransaction.getInstance().getPaymentApps();
    }

    @JavascriptInterface
    public PosTermInfo getPosTermInfo() {
        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }

    @JavascriptInterface
    public PosEmvParam getPosTermPara() {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }

    /**
     * Returns the core's issuer script results unchanged; this bridge does not parse them.
     */
    @JavascriptInterface
    public byte[] getScriptResult() {
        return PosEmvCoreManager.getDefault().EmvGetScriptResult();
    }

    /**
     * Only for contactless cards. The response goes to SoftTransferHandler rather than to the
     * PbocTransaction handler used by inputOnlineProcessResult.
     */
    @JavascriptInterface
    public void inputContactlessOnlineProcessResult(Intent response) throws Exception {
        Logger.info(getClass(), "inputContactlessOnlineProcessResult");
        if (appConfig.cardType != 260)
            throw new Exception("The no contactless card cannot go to the inputContactlessOnlineProcessResult interface");
        SoftTransferHandler.inputOnlineResult(response);
    }

    @JavascriptInterface
    public void inputOnlineProcessResult(Intent response) throws Exception {
        Logger.info(getClass(), "inputOnlineProcessResult");
        if (appConfig.cardType != 259 && appConfig.cardType != 260)
            throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");
        // The response must be stored before message 24 is posted, because the handler reads it
        // from pbocTransaction when it processes that message.
        pbocTransaction.setIntent(response);
        pbocTransaction.getHandler().sendEmptyMessage(24);
    }

    /**
     * Uses the same source rule as getEmvTlvData. On the soft path, the text value of tag 0x9F79
     * is parsed as a decimal int, and Integer.parseInt throws NumberFormatException if that text
     * is null or not a decimal number.
     */
    @JavascriptInterface
    public int readEcBalance() {
        int balance = 0;
        if (appConfig.cardType == 259 || !PosCapabilities.getInstance().getOverseaCardsSupported()) {
            balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
        } else {
            balance = Integer.parseInt(SoftEmvTlvReader.getInstance().readBalance(0x9F79));
        }
        Logger.info(getClass(), "读取电子现金余额:" + balance);
        Logger.info(getClass(), "Reading electronic cash balance:" + balance);
        return balance;
    }

    /**
     * Adds the listener to the shared ListenerRegistry, the same place startTransfer and
     * startEmvProcess register theirs.
     */
    @JavascriptInterface
    public void refreshListener(TransferListener listener) {
        ListenerRegistry.getInstance().register(listener);
    }

    /**
     * JavaScript passes a 1-based index, which is stored 0-based, so index 1 selects entry 0. Only
     * magnetic cards are rejected; any other cardType, including 257 after a search error,
     * proceeds to post message 2.
     */
    @JavascriptInterface
    public void selectApplication(int index) throws Exception {
        if (appConfig.cardType == 258)
            throw new Exception("The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
        Logger.info(getClass(), "selectApplication " + index);
        pbocTransaction.setSelectedApp(index - 1);
        pbocTransaction.getHandler().sendEmptyMessage(2);
    }

    /**
     * Stores the amount as plain decimal text. Message 21 is posted only if the last start call
     * found the amount empty. This method does not reset amountEmpty, so each later call posts the
     * message again.
     */
    @JavascriptInterface
    public void setAmount(int amount) {
        String stramount = String.format("%d", amount);
        Logger.info(getClass(), "设置进入的金额为 " + stramount);
        Logger.info(getClass(), "Set the amount to enter " + stramount);
        appConfig.currentTran.setAmount(stramount);
        if (amountEmpty) {
            pbocTransaction.getHandler().sendEmptyMessage(21);
        }
    }

    /**
     * Same as the int overload, but covers amounts beyond the int range.
     */
    @JavascriptInterface
    public void setAmount(long amount) {
        String stramount = String.format("%d", amount);
        Logger.info(getClass(), "设置进入的金额为 " + stramount);
        Logger.info(getClass(), "Set the amount to enter " + stramount);
        appConfig.currentTran.setAmount(stramount);
        if (amountEmpty) {
            pbocTransaction.getHandler().sendEmptyMessage(21);
        }
    }

    /**
     * Writes PbocTransaction's static cardType, which is a separate field from appConfig.cardType,
     * the one the guards in this class check.
     */
    @JavascriptInterface
    public void setCardtype(int type) {
        PbocTransaction.cardType = type;
    }

    @JavascriptInterface
    public void setEmvParamSetBySdk(boolean enabled) {
        PosCapabilities.getInstance().emvParamSetBySdk = enabled;
    }

    @JavascriptInterface
    public void setGM_Support(boolean gmSupport) {
        PosEmvCoreManager.getDefault().EmvSetGmSupport(gmSupport);
    }

    @JavascriptInterface
    public void setLastErrCode(int errCode) {
        this.lastErrorCode = errCode;
    }

    /**
     * A null argument is ignored; otherwise the hex text is converted to bytes and handed to
     * EmvConfig as raw TLV data.
     */
    @JavascriptInterface
    public void setMasterTMRD(String data) {
        if (data != null) {
            EmvConfig.getInstance().setRawTlvData(HexUtil.hexToBytes(data));
        }
    }

    @JavascriptInterface
    public void setMerchantId(String merchantId) {
        appConfig.merchant.setMerchantId(merchantId);
    }

    @JavascriptInterface
    public void setMerchantName(String merchantName) {
        appConfig.merchant.setMerchantName(merchantName);
    }

    /**
     * Writes only the core parameters; EmvConfig is left untouched.
     */
    @JavascriptInterface
    public void setOnlyContactPosTermPara(PosEmvParam posTermPara) {
        Logger.info(getClass(), "setOnlyContactPosTermPara = " + posTermPara.toString());
        PosEmvCoreManager.getDefault().EmvSetTermPara(posTermPara);
    }

    /**
     * Affects only EmvConfig, and does so only when overseas cards are supported; otherwise the
     * call has no effect.
     */
    @JavascriptInterface
    public void setOnlyContactlessPosTermPara(PosEmvParam posTermPara) {
        Logger.info(getClass(), "setOnlyContactlessPosTermPara = " + posTermPara.toString());
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            EmvConfig.getInstance().setTermParam(posTermPara);
        }
    }

    @JavascriptInterface
    public void setPosTermInfo(PosTermInfo posTermInfo) {
        PosEmvCoreManager.getDefault().EmvSetTermInfo(posTermInfo);
    }

    /**
     * Writes both stores, the core and EmvConfig, the latter only when overseas cards are
     * supported, so contact and contactless flows see the same parameters.
     */
    @JavascriptInterface
    public void setPosTermPara(PosEmvParam posTermPara) {
        Logger.info(getClass(), "setPosTermPara = " + posTermPara.toString());
        PosEmvCoreManager.getDefault().EmvSetTermPara(posTermPara);
        if (PosCapabilities.getInstance().getOverseaCardsSupported()) {
            EmvConfig.getInstance().setTermParam(posTermPara);
        }
    }

    @JavascriptInterface
    public void setTerminalId(String terminalId) {
        appConfig.merchant.setTermId(terminalId);
    }

    /**
     * Requires cardType 259 or 260, which checkCards must already have set. No new card search
     * starts; handleDetectedCard continues with the card already detected.
     */
    @JavascriptInterface
    public void startEmvProcess(int pbocType, Intent paramIntent, TransferListener listener) {
        checkIn(appConfig.cardType, "cardType", new int[]{259, 260});
        Logger.clear();
        PaymentIntent intent = new PaymentIntent(paramIntent);
        Logger.info(getClass(), ">>PBOC开始金额为 " + intent.getAmount());
        Logger.info(getClass(), ">>The PBOC started the amount is " + intent.getAmount());
        Logger.info(getClass(), ">>startEmvProcess pbocType:" + pbocType);
        AppConfig.getInstance().supportQPboc = intent.isSupportQ();
        AppConfig.getInstance().emvLoadSpec = intent.isEmvLoadSpec();
        AppConfig.getInstance().emvLoadUnspec = intent.isEmvLoadUnspec();
        Logger.info(getClass(), ">>是否支持QPBOC为 " + AppConfig.getInstance().supportQPboc);
        Logger.info(getClass(), ">>Whether or not the QPBOC is supported " + AppConfig.getInstance().supportQPboc);
        Logger.info(getClass(), ">>是否为指定账户圈存交易 " + AppConfig.getInstance().emvLoadSpec);
        Logger.info(getClass(), ">>Whether to trade for the specified account ring " + AppConfig.getInstance().emvLoadSpec);
        Logger.info(getClass(), ">>是否为非指定账户圈存交易 " + AppConfig.getInstance().emvLoadUnspec);
        Logger.info(getClass(), ">>Whether to store transactions for non-specified accounts " + AppConfig.getInstance().emvLoadUnspec);
        ListenerRegistry.getInstance().register(listener);

        appConfig.currentTran.setPbocType(pbocType);
        appConfig.currentTran.setAmount(String.valueOf(intent.getAmount()));
        appConfig.currentTran.setOtherAmount(String.valueOf(intent.getOtherAmount()));
        appConfig.currentTran.setPaymentIntent(intent);
        appConfig.currentTran.setSupportEc(intent.isSupportEc());
        appConfig.currentTran.setEcEnabled(intent.isSupportEc());
        appConfig.currentTran.setForceOnline(intent.isPbocForceOnline());
        appConfig.currentTran.setSupportZeroAmount(intent.isSupportZeroAmount());

        appConfig.currentTran.setContactlessStartType(intent.getContactlessStartType());
        Logger.info(getClass(), ">>是否支持EC交易 " + intent.isSupportEc());
        Logger.info(getClass(), ">>Whether to support EC transaction " + intent.isSupportEc());

        Logger.info(getClass(), "PBOC开始金额为 " + appConfig.currentTran.getAmount());
        Logger.info(getClass(), "PBOC开始其他金额为 " + appConfig.currentTran.getOtherAmount());
        Logger.info(getClass(), "The PBOC started the amount " + appConfig.currentTran.getAmount());

        // The null and empty checks come first, so Long.parseLong never receives them. For
        // example, "0" gives true and "1500" gives false.
        amountEmpty = appConfig.currentTran.getAmount() == null || appConfig.currentTran.getAmount().isEmpty() || Long.parseLong(appConfig.currentTran.getAmount()) <= 0;
        cardSearch.handleDetectedCard(appConfig.cardType);
    }

    /**
     * Starts a full transfer that runs its own card search instead of relying on checkCards.
     * Soft-transfer state and the log are reset first, so nothing from a previous transaction
     * carries over.
     */
    @JavascriptInterface
    public void startTransfer(int pbocType, Intent paramIntent, TransferListener listener) {
        checkNotNull(paramIntent, "intent");
        checkNotNull(listener, "listener");
        ByteUtil.start();
        Logger.clear();
        SoftTransferHandler.reset();

        PaymentIntent intent = new PaymentIntent(paramIntent);
        Logger.info(getClass(), ">>PBOC开始金额为 " + intent.getAmount());
        Logger.info(getClass(), ">>The PBOC started the amount is " + intent.getAmount());
        Logger.info(getClass(), ">>pbocType:" + pbocType);
        AppConfig.getInstance().timeout = intent.getTimeout();
        AppConfig.getInstance().supportQPboc = intent.isSupportQ();
        AppConfig.getInstance().emvLoadSpec = intent.isEmvLoadSpec();
        AppConfig.getInstance().emvLoadUnspec = intent.isEmvLoadUnspec();
        Logger.info(getClass(), ">>寻卡超时时间为 " + AppConfig.getInstance().timeout);
        Logger.info(getClass(), ">>The finder time timeout is " + AppConfig.getInstance().timeout);
        Logger.info(getClass(), ">>是否支持QPBOC为 " + AppConfig.getInstance().supportQPboc);
        Logger.info(getClass(), ">>Whether or not the QPBOC is supported " + AppConfig.getInstance().supportQPboc);
        Logger.info(getClass(), ">>是否为指定账户圈存交易 " + AppConfig.getInstance().emvLoadSpec);
        Logger.info(getClass(), ">>Whether to trade for the specified account ring " + AppConfig.getInstance().emvLoadSpec);
        Logger.info(getClass(), ">>是否为非指定账户圈存交易 " + AppConfig.getInstance().emvLoadUnspec);
        Logger.info(getClass(), ">>Whether to store transactions for non-specified accounts " + AppConfig.getInstance().emvLoadUnspec);
        ListenerRegistry.getInstance().register(listener);

        appConfig.currentTran.setPbocType(pbocType);
        appConfig.currentTran.setAmount(String.valueOf(intent.getAmount()));
        appConfig.currentTran.setOtherAmount(String.valueOf(intent.getOtherAmount()));
        appConfig.currentTran.setPaymentIntent(intent);
        appConfig.currentTran.setSupportEc(intent.isSupportEc());
        appConfig.currentTran.setEcEnabled(intent.isSupportEc());
        appConfig.currentTran.setForceOnline(intent.isPbocForceOnline());
        appConfig.currentTran.setSupportZeroAmount(intent.isSupportZeroAmount());

        appConfig.currentTran.setContactlessStartType(intent.getContactlessStartType());
        Logger.info(getClass(), ">>setbForceOnline " + intent.isPbocForceOnline());
        // The force-online flag is pushed into EmvConfig, and its terminal parameters are
        // refreshed from the core, before the search begins, so the contactless path uses current
        // settings.
        EmvConfig.getInstance().setForceOnline(intent.isPbocForceOnline());
        EmvConfig.getInstance().loadTermParamFromCore();
        Logger.info(getClass(), ">>是否支持EC交易 " + intent.isSupportEc());
        Logger.info(getClass(), ">>Whether to support EC transaction " + intent.isSupportEc());

        Logger.info(getClass(), "PBOC开始金额为 " + appConfig.currentTran.getAmount());
        Logger.info(getClass(), "PBOC开始其他金额为 " + appConfig.currentTran.getOtherAmount());
        Logger.info(getClass(), "The PBOC started the amount " + appConfig.currentTran.getAmount());

        // Same rule as in startEmvProcess: a null, empty or non-positive amount marks the amount
        // as empty so that setAmount can supply it later.
        if (appConfig.currentTran.getAmount() == null || appConfig.currentTran.getAmount().isEmpty() || Long.parseLong(appConfig.currentTran.getAmount()) <= 0) {
            amountEmpty = true;
        } else {
            amountEmpty = false;
        }

        // cardFound is cleared before the search so an earlier detection is not reused. The card
        // manager is closed before PICC power is switched on, and only then does the search start.
        CardSearchService.cardFound = false;
        PosCardManager.getDefault().close();
        PiccPowerHelper.powerOn();
        cardSearch.startCardSearch();
    }

    /**
     * Undoes startTransfer step by step: it closes the card manager, flags the search as
     * cancelled, releases the device, stops ByteUtil, resets soft-transfer state and powers the
     * PICC off.
     */
    @JavascriptInterface
    public void stopTransfer() {
        Logger.info(getClass(), "stopTransfer");
        PosCardManager.getDefault().close();
        CardSearchService.searchCancelled = true;
        cardSearch.releaseDevice();
        ByteUtil.stop();
        SoftTransferHandler.reset();
        PiccPowerHelper.powerOff();
    }

    /**
     * The text overloads of updateAID pass null for any capability they do not take, and each
     * returns true only when the loader result is 0.
     */
    @JavascriptInterface
    public boolean updateAID(int aidIndex, String aid) {
        return writeAid(aidIndex, aid, null, null);
    }

    @JavascriptInterface
    public boolean updateAID(int aidIndex, String aid, byte[] capability) {
        return writeAid(aidIndex, aid, capability, null);
    }

    /**
     * A structured application list skips packing and goes straight to the loader; success again
     * means a result of 0.
     */
    @JavascriptInterface
    public boolean updateAID(PosEmvAppList appList) {
        return EmvConfigLoader.getInstance().addTermSptApp(appList) == 0;
    }

    @JavascriptInterface
    public boolean updateContactAID(int aidIndex, String aid) {
        return writeContactAid(aidIndex, aid, null, null);
    }

    @JavascriptInterface
    public boolean updateContactAID(int aidIndex, String aid, byte[] capability, byte[] exCapability) {
        return writeContactAid(aidIndex, aid, capability, exCapability);
    }

    @JavascriptInterface
    public boolean updateContactlessAID(int aidIndex, String aid) {
        return writeContactlessAid(aidIndex, aid, null);
    }

    @JavascriptInterface
    public boolean updateContactlessAID(int aidIndex, String aid, byte[] capability) {
        return writeContactlessAid(aidIndex, aid, capability);
    }

    /**
     * The RID text is treated as a full CAPK record and packed through writeCapk.
     */
    @JavascriptInterface
    public boolean updateRID(int ridIndex, String rid) {
        return writeCapk(ridIndex, rid);
    }

    /**
     * A structured CAPK goes straight to the loader, and the call succeeds only when it returns 0.
     */
    @JavascriptInterface
    public boolean updateRID(PosEmvCapk emvCapk) {
        return EmvConfigLoader.getInstance().addCapk(emvCapk) == 0;
    }
}
