/*
 * Detects a payment card on the terminal and sends it into the matching flow. startCardSearch
 * resets the EMV core, registers one shared static listener, and starts detection in one of two
 * ways: through a CardReaderController when PosCapabilities reports a card reader, or through
 * PosEmvCoreManager with a bitmask and a millisecond timeout. For M1 cards with no reader it
 * instead polls on a background thread in searchForCard. The listener and that thread each
 * classify the card as contact chip, magnetic stripe, contactless or M1, record cardType in
 * appConfig, unregister the listener and post the result through ListenerRegistry; contact cards
 * then go to the PBOC handler and contactless cards to handlePiccEvent. State lives in static
 * fields, so getInstance must run first to set appConfig, and releaseDevice and resetEmvEnv null
 * the core manager so the next step fetches it again.
 */
package app.cardsearch;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.device.CardReaderController;
import app.emv.PiccPowerHelper;
import app.emv.SoftEmvTlvReader;
import app.model.ByteArrayPair;
import app.model.IntentWrapper;
import app.model.ModeFlags;
import app.model.PosCapabilities;
import app.model.TerminalInfoIntent;
import app.model.Track2Intent;
import app.util.AppConfig;
import app.util.HexUtil;
import app.util.SdkVersion;
import app.util.TrackParser;

import com.basewin.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import emv.StartKernel;
import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CardSearchService {

    /**
     * Holds the single instance built by getInstance; it is volatile so the unlocked first check
     * in getInstance sees a fully constructed object.
     */
    private static volatile CardSearchService instance;
    /**
     * Resolved when the class loads; its handler receives message 1 to start the contact-chip flow
     * once such a card is found.
     */
    private static PbocTransaction pbocTransaction = PbocTransaction.getInstance();
    /**
     * Null until the first getInstance call. The listener, startCardSearch, resetEmvEnv,
     * searchForCard and handlePiccEvent all dereference it, so calling any of them before
     * getInstance throws a NullPointerException.
     */
    private static AppConfig appConfig;
    /**
     * Resolved when the class loads and initialised with appConfig inside getInstance;
     * handlePiccEvent uses it for the simple contactless path and reads its result code and
     * cardWriter.
     */
    private static QPbocActivity qPbocActivity = QPbocActivity.getInstance();
    /**
     * Shared by all instances and by the search thread. releaseDevice and resetEmvEnv set it to
     * null after EmvDevRelease, and startCardSearch, resetEmvEnv and searchForCard fetch
     * PosEmvCoreManager.getDefault() again before using it.
     */
    private static PosEmvCoreManager emvCoreManager;
    /**
     * Set by the listener on the first detection, so later onCardDetected calls only log. Nothing
     * in this class sets it back to false, so a later search relies on other code clearing it.
     */
    public static boolean cardFound = false;
    /**
     * Polled once per pass by the searchForCard thread and cleared by startCardSearch. Setting it
     * true makes the thread exit at its next check without posting anything; a detect call already
     * running is not interrupted.
     */
    public static boolean searchCancelled = false;
    /**
     * Created only by the constructor when PosCapabilities reports a card reader, and otherwise
     * left null. Every use in this class is guarded by the same getCardReaderExist check, and
     * releaseDevice also checks it for null.
     */
    public static CardReaderController cardReader = null;
    String pendingState = "";
    /**
     * Single static listener shared by the core manager and the card reader. startCardSearch
     * registers it, and each handled card event or error unregisters it, so one search produces
     * one posted outcome.
     */
    private static PosEmvCoreManager.EventListener eventListener=new PosEmvCoreManager.EventListener()
    {
        // 卡片通知(Implementation of interface PosEmvCoreManager.EventListener)
        @Override
		public void onCardDetected(PosEmvCoreManager dev, int eventValue)
		{
            // Every event first resets the PICC power helper. The cardFound guard then lets only
            // the first detection through, and the event value picks the branch: 1 contact chip, 4
            // magnetic stripe, 2 contactless, 8 M1. Any other value sets cardFound, posts nothing
            // and leaves the listener registered.
            Logger.info(this.getClass(),"onCardDetected = " + eventValue);
            PiccPowerHelper.reset();

            if (!cardFound) {
                cardFound = true;
                // Contact chip: the mode is switched and the listener removed before the 259
                // result is posted with no card data. Status 2 is then set, and message 1 to the
                // PBOC handler starts the contact transaction.
                if (eventValue == 1) {
                    DataVerify.a().d();
                    appConfig.cardType = 259;
                    appConfig.currentTran.setMode(ModeFlags.modeDouble);
                    Logger.info(this.getClass(), "icc");
                    PosEmvCoreManager.getDefault().unregisterListener(this);

                    ListenerRegistry.getInstance().postResult(1, 259, null);
                    ListenerRegistry.getInstance().setStatus(2);

                    pbocTransaction.getHandler().sendEmptyMessage(1);
                    return;
                } else if (eventValue == 4) {
                    Logger.info(this.getClass(),"检测到磁条卡");
                    Logger.info(this.getClass(),"Detect the magnetic stripe card");
                    DataVerify.a().e();
                    appConfig.cardType = 258;
                    // Magnetic stripe: each of the three tracks is read from the card reader when
                    // one exists, or else from the EMV core. hasTrack[k] and tracks[k] are filled
                    // only for tracks that returned data, so a missing track leaves false and
                    // null.
                    boolean[] hasTrack = new boolean[3];
                    Intent transferIntent = new Intent();
                    Track2Intent track2Intent = new Track2Intent(transferIntent);
                    String[] tracks = new String[3];

                    Logger.info(this.getClass(),"处理一磁道数据");
                    Logger.info(this.getClass(),"Processing track1 data");
                    byte[] track1_data ;
                    if(PosCapabilities.getInstance().getCardReaderExist())
                    {
                        track1_data = cardReader.getMagTraceData(1);
                    }else{
                        track1_data = emvCoreManager.EmvReadMagData(1);
                    }
                    if (track1_data != null) {
                        tracks[0] = new String(track1_data);
                        hasTrack[0] = true;
                        Logger.info(this.getClass(),"一磁道数据长度为：" + track1_data.length);
                        Logger.info(this.getClass(),"Track1 data length is：" + track1_data.length);
                    }
                    Logger.info(this.getClass(),"处理二磁道数据");
                    Logger.info(this.getClass(),"Processing track2 data");
                    byte[] track2_data ;
                    if(PosCapabilities.getInstance().getCardReaderExist())
                    {
                        track2_data = cardReader.getMagTraceData(2);
                    }else{
                        track2_data = emvCoreManager.EmvReadMagData(2) ;
                    }
                    // PAN, service code, expiry date and currentTran's PAN all come only from
                    // track 2. With no track 2 none of them are set, but the 258 result is still
                    // posted.
                    if (track2_data != null) {
                        tracks[1] = new String(track2_data);
                        Logger.info(this.getClass(),"获取的二磁道数据长度为:" + track2_data.length);
                        Logger.info(this.getClass(),"The obtained magnetic track2 data length is:" + track2_data.length);
                        track2Intent.setTrack2WithHexString(new String(track2_data));
                        track2Intent.setServiceCode(TrackParser.getServiceCode(track2_data));
                        track2Intent.setExpiredDate(TrackParser.getExpiredDate(track2_data));
                        hasTrack[1] = true;
                        Logger.info(this.getClass(),"Comservice::track2 length = " + track2_data.length);
                        track2Intent.setPan(TrackParser.getPan(track2_data, track2_data.length));
                        Logger.info(this.getClass(),"磁条卡cardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        Logger.info(this.getClass(),"Magnetic stripe card cardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        Logger.info(this.getClass(),"磁条卡maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        Logger.info(this.getClass(),"Magnetic stripe card maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        track2Intent.setMaskedPan(TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        appConfig.currentTran.setPan(TrackParser.getPan(track2_data, track2_data.length));
                    } else {
                        hasTrack[1] = false;
                    }

                    byte[] track3_data ;
                    if(PosCapabilities.getInstance().getCardReaderExist())
                    {
                        track3_data = cardReader.getMagTraceData(3);
                    }else{
                        track3_data = emvCoreManager.EmvReadMagData(3);
                    }
                    if (track3_data != null) {
                        track2Intent.setTrack3WithHexString(new String(track3_data));
                        hasTrack[2] = true;
                        tracks[2] = new String(track3_data);
                    } else {
                        hasTrack[2] = false;
                    }
                    // Flags and raw track strings are placed in the intent together, so a receiver
                    // can spot a missing track by its false flag and null entry.
                    track2Intent.setHasTrack(hasTrack);
                    track2Intent.setTracks(tracks);
                    PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                    // Beeps only when PosCapabilities enables it, using the timing constants from
                    // PosCapabilities. This happens after the listener is removed and before the
                    // 258 result is posted.
                    if(PosCapabilities.getInstance().getEnabled()) {
                        PosAccessoryManager.getDefault().setBeep(true, PosCapabilities.timeoutMs, PosCapabilities.pollIntervalMs);
                    }
                    ListenerRegistry.getInstance().postResult(1, 258, track2Intent.getIntent());
                } else if(eventValue == 2){
                    // Contactless: the field is powered on and the 260 result is posted before
                    // handlePiccEvent runs, so the receiver learns of the card even if processing
                    // then fails.
                    PiccPowerHelper.powerOn();
                    DataVerify.a().f();
                    appConfig.cardType = 260;
                    appConfig.currentTran.setMode(ModeFlags.modeBatch);
                    Logger.info(this.getClass(), "已检测到 PICC ");
                    Logger.info(this.getClass(), "PICC has been detected ");
                    TerminalInfoIntent info = new TerminalInfoIntent(new Intent());
                    info.setCardType(260);
                    PosEmvCoreManager.getDefault().unregisterListener(this);
                    ListenerRegistry.getInstance().postResult(1, 260, info.getIntent());
                    try {
                        // Runs on the listener's callback thread. Any exception, including a
                        // NumberFormatException from a non-numeric amount in handlePiccEvent,
                        // powers the PICC off and posts error code 170 with state PBOC.
                        handlePiccEvent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.info(this.getClass(), "dealWithPiccEvent检测到异常 ");
                        Logger.info(this.getClass(), e.getMessage());
                        Logger.info(this.getClass(), "DealWithPiccEvent detected an exception ");
                        Intent i = new Intent();
                        i.putExtra("state", "PBOC");
                        i.putExtra("code", 170);
                        PiccPowerHelper.powerOff();
                        ListenerRegistry.getInstance().postError(0, i, null);
                    }
                } else if(eventValue == 8) {
                    // M1: the serial number comes from the card reader's info when a reader
                    // exists, or else from PosCardManager.getCardInfo called with argument 2. Both
                    // paths set cardType 261, unregister, and post 261 with the serial in a
                    // TerminalInfoIntent.
                    PosCardInfo posCardInfo = new PosCardInfo();
                    PosCardReaderInfo readerInfo = new PosCardReaderInfo();
                    int status = -1;
                    if(PosCapabilities.getInstance().getCardReaderExist()) {
                        readerInfo = cardReader.getCardReaderInfo();
                        Logger.info(this.getClass(), "posCardInfo.mCardType = " + readerInfo.mCardType);
                        appConfig.cardType = 261;
                        Logger.info(this.getClass(), "已检测到 M1 ");
                        Logger.info(this.getClass(), "M1 has been detected ");
                        TerminalInfoIntent in = new TerminalInfoIntent(new Intent());
                        in.setCardType(261);
                        in.setMserialNo(readerInfo.mSerialNum);
                        status = 261;
                        PosEmvCoreManager.getDefault().unregisterListener(this);
                        ListenerRegistry.getInstance().postResult(1, status, in.getIntent());

                    } else {
                        PosCardManager.getDefault().getCardInfo(2,posCardInfo);
                        Logger.info(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
                        appConfig.cardType = 261;
                        Logger.info(this.getClass(), "已检测到 M1 ");
                        Logger.info(this.getClass(), "M1 has been detected ");
                        TerminalInfoIntent i = new TerminalInfoIntent(new Intent());
                        i.setCardType(261);
                        i.setMserialNo(posCardInfo.mSerialNum);
                        status = 261;
                        PosEmvCoreManager.getDefault().unregisterListener(this);
                        ListenerRegistry.getInstance().postResult(1, status, i.getIntent());
                    }
                }
            }
            // Logged on every call, including calls ignored because a card was already found, even
            // though only some branches actually unregister.
            Logger.info(this.getClass(),"unregisterListener");
		}

	    // 事件通知
        @Override
		public void onInfo(PosEmvCoreManager dev, int type, int code)
		{
            // Informational events are only logged; they change neither cardFound, cardType nor
            // the listener registration.
            Logger.info(this.getClass(),"onInfo");
		}

	    // 报错回调(Implementation of interface PosEmvCoreManager.EventListener)
        @Override
		public void onError(PosEmvCoreManager dev, int type, int code)
		{
            // Maps core errors to posted codes: 1 gives -8, 83 gives 83, and anything else gives
            // 170. Every branch unregisters and sets cardType 257. cardFound is left as it is.
            Logger.error(this.getClass(),"onError = " + type);
            Intent intent = new Intent();
            if (type == 1) {
                PosEmvCoreManager.getDefault().unregisterListener(this);
                appConfig.cardType = 257;
                intent.putExtra("state", "card_search");
                intent.putExtra("code", -8);
                Logger.error(this.getClass(),"PosEmvErrCode.EMV_TIME_OUT");
            } else if (type != 83) {
                PosEmvCoreManager.getDefault().unregisterListener(this);
                appConfig.cardType = 257;
                intent.putExtra("state", "card_search");
                intent.putExtra("code", 170);
                Logger.error(this.getClass(),"PosEmvErrCode.EXCEPTION_ERR");
            } else {
                PosEmvCoreManager.getDefault().unregisterListener(this);
                appConfig.cardType = 257;
                intent.putExtra("state", "card_search");
                intent.putExtra("code", 83);
                Logger.error(this.getClass(),"PosEmvErrCode.MUTIL_INSERTED_PICC");
            }
            // Posted with first argument 0 and state card_search. The search thread uses the same
            // shape for its own timeout, posting code -8.
            ListenerRegistry.getInstance().postMessage(0 ,intent);
            Logger.info(this.getClass(),"unregisterListener");

		}


    };
    /**
     * Last return value of EmvDevDetectExt in the search thread; only that thread writes it.
     */
    int detectResult = 0;
    /**
     * Bitmask for the EMV core's detect calls, rebuilt on each startCardSearch: 4 for magnetic, 1
     * for contact and 2 for contactless, so magnetic plus contact gives 5. It stays 0 when a card
     * reader is used, because those kinds are then enabled on the controller instead.
     */
    int devMode = 0 ;

    /**
     * Detection options for the polling search. searchForCard puts picccard-mode "a,b,m" into it,
     * and the JSON string is passed to EmvDevDetectExt.
     */
    JSONObject searchOptions = new JSONObject() ;

    /**
     * Builds the controller only on reader hardware. Because cardReader is static, each new
     * instance constructed on such hardware replaces it.
     */
    public CardSearchService() {
        if (PosCapabilities.getInstance().getCardReaderExist()) {
            Logger.info(this.getClass(), "进入设备检测----走新的单卡流程");
            Logger.info(this.getClass(), "Entering device detection----New single-card process");
            cardReader = new CardReaderController();
        }
    }

    /**
     * Sends GET DATA, made of 80 CA followed by the tag's high and low bytes, and returns the
     * value bytes. For tag 0x9F36 the command is 80 CA 9F 36; a reply of 9F 36 02 00 1A with len 5
     * gives dataLen 2 and returns 00 1A.
     */
    public byte[] readEmvData(int emvTag)
    {
        // GET DATA command for the given tag
        byte[] cmdbuf = new byte[]{(byte)0x80, (byte)0xCA, (byte)((emvTag >> 8)&0xFF), (byte)(emvTag&0xFF)};
		Logger.info(this.getClass(),"[EmvGetData]:cmdbuf " + HexUtil.toHexString(cmdbuf,4));
        // A failed transmit yields null, and this method then returns null as well.
        ByteArrayPair apduRet = transmitApduToCard(cmdbuf);
        if(apduRet != null){
            Logger.info(this.getClass(),"[EmvGetData]:apduResult " + HexUtil.toHexString(apduRet.getFirst().buffer, apduRet.getFirst().len));
            byte[] response = apduRet.getFirst().buffer;
            if (response == null) {
                return null;
            }
            // Bounds the reply by both the buffer size and the reported length, so bytes past len
            // are never read even if the buffer is larger.
            int available = Math.min(response.length, apduRet.getFirst().len);
            if (available < 3) {
                return null;
            }
            // The length byte is signed, so values of 0x80 and above read as negative and are
            // rejected. A length longer than the bytes after the three-byte header is also
            // rejected; both cases return null.
            int dataLen = response[2];
            if (dataLen < 0 || dataLen > available - 3) {
                return null;
            }
            byte[] buffer = new byte[dataLen];
            System.arraycopy(response, 3, buffer, 0, dataLen);
            return buffer;
        }
        return null;
    }

    /**
     * Gives the same result as readEmvData for the tag, including null on any failure.
     */
    public byte[] getTlv(int emvTag) { return readEmvData(emvTag); }

	/**
	 * Returns 0 or the result of the detect call. With M1 enabled and no card reader it returns 0
	 * at once while searchForCard runs, so 0 can mean only that a search started, not that a card
	 * was found.
	 */
	public int startCardSearch() {

		Logger.info(this.getClass(), "SendMagCardInitCmd>>>");
		/*
		 * Initialize reader
		 */
		releaseDevice();
		// releaseDevice has just nulled the shared manager, so this always takes a fresh
		// getDefault() before EmvEnvInit.
		if (emvCoreManager == null) {
			emvCoreManager = PosEmvCoreManager.getDefault();
		}
		emvCoreManager.EmvEnvInit();
		// The StartKernel is built from the current amount and other amount only when overseas
		// cards are supported; handlePiccEvent's overseas branch later configures the kernel held
		// by SoftEmvTlvReader.
		if (true == PosCapabilities.getInstance().getOverseaCardsSupported()) {
			Logger.info(this.getClass(), "initparams>>>");
			StartKernel startkernel = new StartKernel(appConfig.currentTran.getAmount(), appConfig.currentTran.getOtherAmount());
			startkernel.setFlag1(Logger.debugEnabled);
			SoftEmvTlvReader.getInstance().setStartKernel(startkernel);
		}
        Logger.info(this.getClass(),"registerListener");
        // The listener is registered before any detect call starts, including the polling thread.
        PosEmvCoreManager.getDefault().registerListener(eventListener);
		Logger.info(this.getClass(), "进入设备检测----寻卡");
		Logger.info(this.getClass(), "Entering device detection----Find card");
		devMode = 0;
        if(PosCapabilities.getInstance().getCardReaderExist()) {
            cardReader.resetCards();
        }

		// Each usage flag either enables that card kind on the controller or adds its bit to
		// devMode for the core manager.
		if (appConfig.currentTran.getCardUsage().isMagUsed()) {
			Logger.info(this.getClass(), "isMagCardUsed");
            if(PosCapabilities.getInstance().getCardReaderExist()) {
                cardReader.setMagEnabled(true);
            }else{
                devMode |= 4;
            }
		}

		if (appConfig.currentTran.getCardUsage().isIccUsed()) {
			Logger.info(this.getClass(), "isICCardUsed");
			if(PosCapabilities.getInstance().getCardReaderExist()) {
                cardReader.setIccEnabled(true);
            }else{
                devMode |= 1;
            }
		}

		if (appConfig.currentTran.getCardUsage().isRfUsed()) {
			Logger.info(this.getClass(), "isRFCardUsed");
			if(PosCapabilities.getInstance().getCardReaderExist()) {
                cardReader.setPiccEnabled(true);
            }else{
                devMode |= 2;
            }
		}

		// The core manager takes milliseconds, so a timeout setting of 30 becomes 30000, while the
		// controller receives the configured value unchanged.
		int timeout = AppConfig.getInstance().timeout * 1000;
        if(PosCapabilities.getInstance().getCardReaderExist()) {
            cardReader.setTimeout(AppConfig.getInstance().timeout);
        }

		int ret = 0;
		// Cleared before any search starts, so a cancel left over from an earlier search does not
		// stop the new thread.
		searchCancelled = false;

		// For M1 with no reader, the whole search moves to the polling thread, using devMode as
		// built above and the millisecond timeout. The listener stays registered while that thread
		// runs.
		if (appConfig.currentTran.getCardUsage().isM1Used()) {
			if(!PosCapabilities.getInstance().getCardReaderExist()) {
                searchForCard(timeout);
                return 0;
            }else {
                cardReader.setM1Enabled(true);
            }
		}

		if(PosCapabilities.getInstance().getCardReaderExist()) {
            Logger.info(this.getClass(), "走新寻卡接口");
            Logger.info(this.getClass(), "The new find card interface");
            ret = cardReader.startDetect(eventListener);
        }else {
            Logger.info(this.getClass(), "走老寻卡接口 DevMode = " + devMode);
            Logger.info(this.getClass(), "Old find card interface DevMode = " + devMode);
            // A nonzero result from the core manager's detect removes the listener at once. The
            // controller path keeps it registered whatever startDetect returns.
            ret = emvCoreManager.EmvDevDetect(devMode, timeout);
            if (ret != 0) {
                PosEmvCoreManager.getDefault().unregisterListener(eventListener);
            }
        }
		Logger.info(this.getClass(), "EmvDevDetect>>>() >>>> ret :" + ret);
		return ret;

	}

	/**
	 * Reinitialises the EMV environment and kernel, then resumes the flow for the given card type:
	 * 259 starts the contact handler, 260 runs handlePiccEvent, and any other value only resets.
	 */
	public void handleDetectedCard(int i){
		resetEmvEnv();

		if(i == 259){
			pbocTransaction.getHandler().sendEmptyMessage(1);
		}else if(i == 260){
			handlePiccEvent();
		}

	}
	/**
	 * Unlike startCardSearch, this always stores a new StartKernel built from the current amounts,
	 * whatever the overseas setting. After the release block the manager is always null, so a
	 * fresh getDefault() is taken every time.
	 */
	public void resetEmvEnv(){
		if (emvCoreManager != null) {
			emvCoreManager.EmvDevRelease();
			emvCoreManager = null;
		}

		if (emvCoreManager == null) {
			emvCoreManager = PosEmvCoreManager.getDefault();
		}
		emvCoreManager.EmvEnvInit();
		Logger.info(this.getClass(), "initparams>>>");
		StartKernel startkernel = new StartKernel(appConfig.currentTran.getAmount(), appConfig.currentTran.getOtherAmount());
		startkernel.setFlag1(Logger.debugEnabled);
		SoftEmvTlvReader.getInstance().setStartKernel(startkernel);
	}

	/**
	 * Releases the EMV core device and drops the shared reference, then closes the controller when
	 * reader hardware exists. Callers fetch the manager again and call EmvEnvInit before the next
	 * detect.
	 */
	public void releaseDevice() {
		if (emvCoreManager != null) {
			emvCoreManager.EmvDevRelease();
			emvCoreManager = null;
		}
		if(PosCapabilities.getInstance().getCardReaderExist()
				&& null != cardReader) {
			cardReader.closeAll();
		}
	}

    /**
     * Runs detection on a new thread and returns at once; results arrive only through
     * ListenerRegistry. The timeout is in milliseconds, measured from this call.
     */
    public void searchForCard(final int timeout) {
        try {
            Logger.info(this.getClass(), "寻M1卡");
            Logger.info(this.getClass(), "Find the M1 card");
            searchOptions.put("picccard-mode", "a,b,m");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final long startTime = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass checks the timeout and cancellation first. One pass is a detect call
                // plus, after a result of 2, the empty-options retry and the a,b,m retry.
                while (true) {
                    Logger.info(this.getClass(), "searchCard brgin :");

                    // 超时直接退出
                    if (SdkVersion.isTimedOut(startTime, timeout)) {
                        Logger.info(this.getClass(), "searchCard brgin timeout:");
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        appConfig.cardType = 257;
                        Intent intent = new Intent();
                        intent.putExtra("state", "card_search");
                        intent.putExtra("code", -8);
                        Logger.error(this.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        ListenerRegistry.getInstance().postMessage(0, intent);
                        break;
                    }

                    if (searchCancelled) {
                        Logger.info(this.getClass(), "退出寻卡");
                        Logger.info(this.getClass(), "Exit for card");
                        break;
                    }

                    // 循环寻M1卡片
                    Logger.info(this.getClass() , "EmvDevDetectExt() >>>> begin :");
                    // A result of 2 enters the contactless retries, 1 the contact branch and 4 the
                    // magnetic branch. Any other value starts the next pass without a pause.
                    detectResult = emvCoreManager.EmvDevDetectExt(
                            devMode, 0, searchOptions.toString());
                    Logger.info(this.getClass() , "EmvDevDetectExt() >>>> ret :" + detectResult);
                    if (2 == detectResult) {
                        Logger.info(this.getClass() , "寻到M卡，准备下电寻A卡 :");
                        Logger.info(this.getClass() , "Find an M card and prepare to find A card :");
                        // After a 2, the device is released and reinitialised, then detect runs
                        // with empty options. A second 2 is handled like the listener's
                        // contactless branch, with 260 posted before handlePiccEvent runs.
                        releaseDevice();

                        if (emvCoreManager == null) {
                            emvCoreManager = PosEmvCoreManager.getDefault();
                        }
                        emvCoreManager.EmvEnvInit();

                        detectResult = emvCoreManager.EmvDevDetectExt(devMode, 0, "");
                        Logger.info(this.getClass() , "EmvDevDetect() >>>> ret :" + detectResult);
                        if (2 == detectResult) {
                            Logger.info(this.getClass() , "寻A卡成功 :");
                            Logger.info(this.getClass() , "Find A card successful :");
                            appConfig.cardType = 260;
                            appConfig.currentTran.setMode(ModeFlags.modeBatch);
                            Logger.info(this.getClass(), "已检测到 PICC ");
                            Logger.info(this.getClass(), "PICC has been detected ");
                            TerminalInfoIntent info = new TerminalInfoIntent(new Intent());
                            info.setCardType(260);
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            ListenerRegistry.getInstance().postResult(1, 260, info.getIntent());
                            try {
                                // Called on the search thread; any exception posts error 170 with
                                // state PBOC and ends the loop through the break below.
                                CardSearchService.handlePiccEvent();
                            } catch (Exception e) {
                                Logger.info(this.getClass(), "dealWithPiccEvent检测到异常 ");
                                Logger.info(this.getClass(), e.getMessage());
                                Logger.info(this.getClass(), "DealWithPiccEvent detected an exception ");
                                Intent i = new Intent();
                                i.putExtra("state", "PBOC");
                                i.putExtra("code", 170);
                                ListenerRegistry.getInstance().postError(0, i, null);
                            }
                            break;
                        } else {
                            Logger.info(this.getClass() , "寻A卡失败 ，再寻M卡:");
                            Logger.info(this.getClass() , "Find A card to fail, then look for M:");
                        }

                        // If the empty-options detect did not return 2, the device is reset again
                        // and detect repeats with the a,b,m options. A 2 this time is posted as M1
                        // (261) with the serial from getCardInfo.
                        releaseDevice();
                        if (emvCoreManager == null) {
                            emvCoreManager = PosEmvCoreManager.getDefault();
                        }
                        emvCoreManager.EmvEnvInit();
                        Logger.info(this.getClass() , "EmvDevDetectExt() >>>> begin :");
                        detectResult = emvCoreManager.EmvDevDetectExt(devMode, 0, searchOptions.toString());
                        Logger.info(this.getClass() , "EmvDevDetectExt() >>>> ret :" + detectResult);

                        if (2 == detectResult) {
                            Logger.info(this.getClass() , "寻M卡成功:");
                            Logger.info(this.getClass() , "Find M card successfully:");
                            PosCardInfo posCardInfo = new PosCardInfo();
                            int status = -1;
                            try {
                                // A failure here is only printed, and posting goes on with
                                // posCardInfo as it then stands.
                                PosCardManager.getDefault().getCardInfo(2, posCardInfo);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            Logger.info(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
                            appConfig.cardType = 261;
                            Logger.info(this.getClass(), "已检测到 M1 ");
                            Logger.info(this.getClass(), "M1 has been detected ");
                            TerminalInfoIntent i = new TerminalInfoIntent(new Intent());
                            i.setCardType(261);
                            i.setMserialNo(posCardInfo.mSerialNum);
                            status = 261;
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            ListenerRegistry.getInstance().postResult(1, status, i.getIntent());
                            break;
                        }else {
                            Logger.info(this.getClass(),"寻M卡失败，重新寻卡:");
                            Logger.info(this.getClass(),"Failed to search for M card, find card again:");
                            try {
                                // Waits 100 ms after both retries miss; the loop then checks the
                                // timeout and cancellation again.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (1 == detectResult) {
                        // Contact chip found by polling: sets the same cardType, mode, result,
                        // status 2 and handler message 1 as the listener's eventValue 1 branch.
                        appConfig.cardType = 259;
                        appConfig.currentTran.setMode(ModeFlags.modeDouble);
                        Logger.info(this.getClass(),"icc");
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                        ListenerRegistry.getInstance().postResult(1, 259, null);
                        ListenerRegistry.getInstance().setStatus(2);

                        pbocTransaction.getHandler().sendEmptyMessage(1);

                        break;
                    } else if (4 == detectResult) {
                        Logger.info(this.getClass(),"检测到磁条卡");
                        Logger.info(this.getClass(),"Detect the magnetic stripe card");
                        // Magnetic stripe found by polling reads tracks only from the core
                        // manager; startCardSearch starts this thread only when no card reader
                        // exists.
                        appConfig.cardType = 258;
                        boolean[] hasTrack = new boolean[3];
                        Intent transferIntent = new Intent();
                        Track2Intent track2Intent = new Track2Intent(transferIntent);
                        String[] tracks = new String[3];
                        Logger.info(this.getClass(),"处理一磁道数据");
                        Logger.info(this.getClass(),"Processing track1 data");

                        byte[] track1_data = emvCoreManager.EmvReadMagData(1);
                        if (track1_data != null) {
                            tracks[0] = new String(track1_data);
                            hasTrack[0] = true;
                            Logger.info(this.getClass(),"一磁道数据长度为：" + track1_data.length);
                            Logger.info(this.getClass(),"Track1 data length is：" + track1_data.length);
                        }
                        Logger.info(this.getClass(),"处理二磁道数据");
                        Logger.info(this.getClass(),"Processing track2 data");
                        byte[] track2_data = emvCoreManager.EmvReadMagData(2) ;
                        if (track2_data != null) {
                            tracks[1] = new String(track2_data);
                            Logger.info(this.getClass(),"获取的二磁道数据长度为:" + track2_data.length);
                            Logger.info(this.getClass(),"The obtained magnetic track2 data length is:" + track2_data.length);
                            track2Intent.setTrack2WithHexString(new String(track2_data));
                            track2Intent.setServiceCode(TrackParser.getServiceCode(track2_data));
                            track2Intent.setExpiredDate(TrackParser.getExpiredDate(track2_data));
                            hasTrack[1] = true;
                        } else {
                            // Without track 2, the device is released and a 258 result is posted
                            // with all three flags false and no tracks array, even if track 1 was
                            // read. Unlike the listener path, track 3 is not read.
                            emvCoreManager.EmvDevRelease();

                            hasTrack[0] = false;
                            hasTrack[1] = false;
                            hasTrack[2] = false;
                            track2Intent.setHasTrack(hasTrack);
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            ListenerRegistry.getInstance().postResult(1
                                    , 258, track2Intent.getIntent());
                            break;
                        }
                        Logger.info(this.getClass(),"Comservice::track2 length = " + track2_data.length);
                        // From here track 2 is known to be present, so the PAN, the masked PAN and
                        // the transaction PAN are all set on this path.
                        byte[] track3_data = emvCoreManager.EmvReadMagData(3) ;
                        if (track3_data != null) {
                            track2Intent.setTrack3WithHexString(new String(track3_data));
                            hasTrack[2] = true;
                            tracks[2] = new String(track3_data);
                        } else {
                            hasTrack[2] = false;
                        }
                        track2Intent.setHasTrack(hasTrack);
                        Logger.info(this.getClass(),"磁条卡cardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        Logger.info(this.getClass(),"Magnetic stripe card cardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        track2Intent.setPan(TrackParser.getPan(track2_data, track2_data.length));
                        Logger.info(this.getClass(),"磁条卡maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        Logger.info(this.getClass(),"Magnetic stripe card maskcardno = " + TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        track2Intent.setMaskedPan(TrackParser.maskPan(TrackParser.getPan(track2_data, track2_data.length), true));
                        appConfig.currentTran.setPan(TrackParser.getPan(track2_data, track2_data.length));
                        track2Intent.setHasTrack(hasTrack);
                        track2Intent.setTracks(tracks);
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        ListenerRegistry.getInstance().postResult(1, 258, track2Intent.getIntent());
                        break;
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Double-checked locking on a volatile field. appConfig is set and qPbocActivity and
     * SoftEmvTlvReader are initialised once, inside the lock, together with the instance.
     */
    public static CardSearchService getInstance() {
        if (instance == null) {
            synchronized (CardSearchService.class) {
                if (instance == null) {
                    Logger.info(CardSearchService.class,"实例化comService");
                    Logger.info(CardSearchService.class,"Instantiation comService");
                    appConfig = AppConfig.getInstance();
                    instance = new CardSearchService();
                    qPbocActivity.init(appConfig);
                    SoftEmvTlvReader.getInstance().init();
                    Logger.info(CardSearchService.class,"获取comService");
                    Logger.info(CardSearchService.class,"Get the comService");
                }
            }
        }
        // These completion logs run on every call, not only on the call that creates the instance.
        Logger.info(CardSearchService.class,"初始化comService完成");
        Logger.info(CardSearchService.class,"Initial comService completion");
        return instance;
    }

    /**
     * Runs the contactless transaction for appConfig.currentTran; it is static so both the
     * listener and the search thread can call it. A null or non-positive amount is refused with
     * code -15 (after powering the PICC off) only when the EMV kernel is not ready and the
     * transaction does not require online. A non-numeric amount makes Long.parseLong throw.
     */
    public static void handlePiccEvent(){
        Logger.info(CardSearchService.class, "dealWithPiccEvent");
        if (appConfig.currentTran.getAmount() == null || Long.parseLong(appConfig.currentTran.getAmount()) <= 0L) {
            if(!PosCapabilities.getInstance().emvKernelReady && !appConfig.currentTran.isOnlineRequired()) {
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", -15);
                intent.putExtra("err_code", -15);
                PiccPowerHelper.powerOff();
                ListenerRegistry.getInstance().postMessage(0 ,intent);
                return;
            }
        }
        if(!PosCapabilities.getInstance().getOverseaCardsSupported())
        {
            // Without overseas support, types 259, 260, 282 and 272 only report qPbocActivity's
            // result code: 0 posts card info as message 5, and anything else posts 170 with that
            // code as err_code.
            if(appConfig.currentTran.getType() == 259 || appConfig.currentTran.getType() == 260 || appConfig.currentTran.getType() == 282 || appConfig.currentTran.getType() == 272){
                Logger.info(CardSearchService.class,"走简易流程");
				Logger.info(CardSearchService.class,"Simple and easy process");
                int errCode = qPbocActivity.getResultCode();
                if(errCode == 0){
                    IntentWrapper cardWriter = QPbocActivity.cardWriter;
                    ListenerRegistry.getInstance().postMessage(5, cardWriter.getIntent());
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);
                    intent.putExtra("err_code", errCode);
                    ListenerRegistry.getInstance().postMessage(0, intent);
                }
            }else {
                Logger.info(CardSearchService.class,"不走简易流程");
				Logger.info(CardSearchService.class,"Don't walk simple process");
                // A null amount reaches this point only when the kernel is ready or online is
                // required. It is replaced with "0" before being handed to qPbocActivity.
                if(appConfig.currentTran.getAmount()==null){
                    appConfig.currentTran.setAmount("0");
                }
                qPbocActivity.setAmount(appConfig.currentTran.getAmount());
                qPbocActivity.process();
            }
        }else {
            // Overseas path: reloads config, then maps the transaction type to the kernel's type
            // code: 260 to 1, 283 to 9, 291 to 6, 292 to 16, 293 to 15, 294 to 14, 295 to 7, 296
            // to 19, 298 to 21, 299 to 22, 300 to 23. Any other type leaves the kernel's
            // transaction type as it was.
            AppConfig.getInstance().load();
            int transType = appConfig.currentTran.getType();
            Logger.info(CardSearchService.class, "mApp.mCurrTran.getType()：" + transType);
            int appType = 0;
            StartKernel startkernel = null;
            // Reads the type again rather than using transType; both are taken from currentTran
            // after the load above.
            switch (appConfig.currentTran.getType()) {
                case 260:
                    appType = 1;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 283:
                    appType = 9;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 291:
                    appType = 6;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 292:
                    appType = 16;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 293:
                    appType = 15;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 294:
                    appType = 14;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 295:
                    appType = 7;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 296:
                    appType = 19;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 298:
                    appType = 21;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 299:
                    appType = 22;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                case 300:
                    appType = 23;
                    startkernel = SoftEmvTlvReader.getInstance().getStartKernel();
                    startkernel.setTransactionType(appType);
                    break;
                default:
                    break;
            }
            // These settings go to the StartKernel held by SoftEmvTlvReader, which startCardSearch
            // (when overseas cards are supported) or resetEmvEnv stores there. The TLV flag is set
            // to 0 before start is called.
            SoftEmvTlvReader.getInstance().getStartKernel().setSequenceNumber(appConfig.currentTran.getSequenceNumber());
            SoftEmvTlvReader.getInstance().getStartKernel().setFlag2(PosCapabilities.getInstance().getRupayReady());
            SoftEmvTlvReader.getInstance().getStartKernel().setFlag3(PosCapabilities.getInstance().getCtlsReady());
            SoftEmvTlvReader.getInstance().setTlvFlag((byte)0);
            SoftEmvTlvReader.getInstance().getStartKernel().setFlag4(PosCapabilities.getInstance().getKernelLoaded());
            SoftEmvTlvReader.getInstance().getStartKernel().setFlag5(PosCapabilities.getInstance().getNfcSupported());
            SoftEmvTlvReader.getInstance().start();
        }
    }

    /**
     * 发送APDU指定到已上电ICC卡
     * @param commandapdu 发送的数据
     * @return 返回卡的响应结果
     */
    @JavascriptInterface
    public ByteArrayPair transmitApduToCard(byte[] commandapdu ){
        // Returns the pair as (retData, response) only when PosCardManager reports 0, and null
        // otherwise; readEmvData reads the card's reply from the first element. A null command
        // throws NullPointerException when its length is read.
        PosByteArray response = new PosByteArray();
        PosByteArray retData = new PosByteArray();
        int ret = PosCardManager.getDefault().transmitApduToCard(commandapdu, commandapdu.length, retData, response);
        Logger.info(this.getClass(),"transmitApduToCard = " + ret);
        if (ret == 0)
            return new ByteArrayPair(retData, response);
        else
            return null;
    }
}
