/*
 * Drives card detection across four readers (magnetic stripe, contact, contactless and m1), all
 * fetched from PosCardReaderManager at construction. The enable flags choose which readers
 * startDetect or startDetectNew open. Each start call then spawns a thread that polls the enabled
 * readers in a fixed order until one reports a card, the timeout passes or stopped is set. It
 * reports the outcome through the stored EventListener. The flags, timeoutSeconds, startTime,
 * listener and stopped are shared between the calling thread and the polling thread.
 */
package app.device;

import android.util.Log;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import app.emv.PiccPowerHelper;
import app.model.ByteArrayPair;
import logging.Logger;
import app.util.AppConfig;
import app.util.HexUtil;

public class CardReaderController {
    /**
     * closeAll and the closeX methods read these flags at call time, so they only close readers
     * whose flag is still set.
     */
    private boolean magEnabled = false;
    private boolean iccEnabled = false;
    private boolean piccEnabled = false;
    private boolean m1Enabled = false;
    /**
     * Wall-clock start of the current detection, set by each start call and compared by
     * isTimedOut.
     */
    private long startTime = 0;
    /**
     * In seconds, converted to milliseconds on each check; 60 unless a constructor or setTimeout
     * changes it. Zero means never time out in startDetect but a single pass in startDetectNew.
     */
    private int timeoutSeconds = 60;
    private PosMagCardReader magReader = null;
    private PosIccCardReader iccReader = null;
    private PosPiccCardReader piccReader = null;
    private PosMifareCardReader m1Reader = null;
    private PosEmvCoreManager.EventListener listener = null;
    /**
     * Volatile because closeAll may set it from a caller thread while the polling thread reads it
     * at the end of each pass.
     */
    private volatile boolean stopped = false;

    /**
     * Leaves every flag false, so a later startDetect falls back to its default set unless setters
     * are called first.
     */
    public CardReaderController() {
        magReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getMagCardReader();
        iccReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getIccCardReader();
        piccReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getPiccCardReader();
        m1Reader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getMifareCardReader();
    }

    /**
     * Stores the reader selection and timeout; the readers are obtained here but only opened by a
     * start call.
     */
    public CardReaderController(boolean magEnabled, boolean iccEnabled, boolean piccEnabled, boolean m1Enabled, int timeoutSeconds) {
        this.magEnabled = magEnabled;
        this.iccEnabled = iccEnabled;
        this.piccEnabled = piccEnabled;
        this.m1Enabled = m1Enabled;
        this.timeoutSeconds = timeoutSeconds;
        stopped = false;
        magReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getMagCardReader();
        iccReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getIccCardReader();
        piccReader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getPiccCardReader();
        m1Reader = PosCardReaderManager.getDefault(AppConfig.getInstance().context).getMifareCardReader();
    }

    /**
     * A zero budget returns false, so that case never times out here. Otherwise the result is true
     * once more than timeoutMs has passed; e.g. start 1000, now 61001, budget 60000 gives 60001 >
     * 60000, which is true.
     */
    private boolean isTimedOut(final long startTime, final int timeoutMs) {
        if (timeoutMs == 0) {
            return  false;
        }
        return System.currentTimeMillis() - startTime > timeoutMs;
    }

    /**
     * Sets stopped first so a running polling thread leaves at its next stop check. It then closes
     * each enabled reader; the contactless one gets removeCard before close.
     */
    public void closeAll() {
        stopped = true;
        if (magEnabled) {
            Logger.info(this.getClass(), "关闭mag");
            Logger.info(this.getClass(), "Close the mag");
            magReader.close();
        }
        if (iccEnabled) {
            Logger.info(this.getClass(), "关闭icc");
            Logger.info(this.getClass(), "Close the icc");
            iccReader.close();
        }
        if (piccEnabled) {
            Logger.info(this.getClass(), "关闭picc");
            Logger.info(this.getClass(), "Close the picc");
            piccReader.removeCard();
            piccReader.close();
        }
        if (m1Enabled) {
            Logger.info(this.getClass(), "关闭m1");
            Logger.info(this.getClass(), "Close the m1");
            m1Reader.close();
        }
    }

    public void closeIcc() {
        if (iccEnabled) {
            Logger.info(this.getClass(), "关闭icc");
            Logger.info(this.getClass(), "Close the icc");
            iccReader.close();
        }
    }

    public void closeM1() {
        if (m1Enabled) {
            Logger.info(this.getClass(), "关闭m1");
            Logger.info(this.getClass(), "Close the m1");
            m1Reader.close();
        }
    }

    public void closeMag() {
        if (magEnabled) {
            Logger.info(this.getClass(), "关闭mag");
            Logger.info(this.getClass(), "Close the mag");
            magReader.close();
        }
    }

    /**
     * Same removeCard-then-close sequence that closeAll uses for the contactless reader.
     */
    public void closePicc() {
        if (piccEnabled) {
            Logger.info(this.getClass(), "关闭picc");
            Logger.info(this.getClass(), "Close the picc");
            piccReader.removeCard();
            piccReader.close();
        }
    }

    /**
     * 接触卡走APDU，返回数据与状态字
     *
     * @param cmd apdu
     * @return 返回数据与状态字，失败返回null
     */
    public ByteArrayPair transmitIccApdu(byte[] cmd) {

        // transmitApdu fills these holders with response data and status word; any nonzero return
        // discards them and the method yields null.
        PosByteArray rspData = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        int iccAPDURet = iccReader.transmitApdu(cmd, rspData, sw);
        Logger.debug(this.getClass(), "transmitApduToCard = " + iccAPDURet);
        if (iccAPDURet == 0)
            return new ByteArrayPair(rspData, sw);
        else
            return null;
    }

    /**
     * 非接触卡走APDU，返回数据与状态字
     *
     * @param cmd apdu
     * @return 返回数据与状态字，失败返回null
     */
    public ByteArrayPair transmitPiccApdu(byte[] cmd) {

        // Same as transmitIccApdu but over the contactless reader, which has to be open.
        PosByteArray rspData = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        int piccAPDURet = piccReader.transmitApdu(cmd, rspData, sw);
        Logger.debug(this.getClass(), "transmitApduToCard = " + piccAPDURet);
        if (piccAPDURet == 0)
            return new ByteArrayPair(rspData, sw);
        else
            return null;
    }

    /**
     * Sends a four-byte GET DATA command (0x80, 0xCA, then the tag split into high and low byte)
     * to the contact card and unwraps a one-byte-length TLV from the reply. E.g. tag 0x9F36 sends
     * 80 CA 9F 36, and the reply 9F 36 02 00 15 yields {00, 15}. The result is null on a transmit
     * failure, a null buffer, fewer than three bytes, or a bad length.
     */
    public byte[] getIccData(int tag) {
        byte[] cmdbuf = new byte[]
                {
                        (byte) 0x80,
                        (byte) 0xca,
                        (byte) (tag >> 8),
                        (byte) tag
                };
        Logger.info(this.getClass(), "[EmvGetData]:cmdbuf " + HexUtil.toHex(cmdbuf, cmdbuf.length));
        ByteArrayPair res = transmitIccApdu(cmdbuf);
        if (res == null)
            return null;
        Logger.info(this.getClass(), "[EmvGetData]:apduResult " + HexUtil.toHex(res.getFirst().buffer, res.getFirst().len));
        if (res.getFirst().buffer == null)
            return null;
        // len can be smaller than the array, so only min(len, buffer.length) bytes count as
        // present.
        int available = Math.min(res.getFirst().len, res.getFirst().buffer.length);
        if (available < 3)
            return null;
        // Index 2 holds the length after a two-byte tag. Read as a signed Java byte, lengths 0x80
        // and above come out negative and are rejected below, as are lengths past the available
        // bytes.
        int valueLen = res.getFirst().buffer[2];
        if (valueLen < 0 || valueLen > available - 3)
            return null;
        byte[] value = new byte[valueLen];
        System.arraycopy(res.getFirst().buffer, 3, value, 0, valueLen);
        return value;
    }

    /**
     * Identical command and parsing to getIccData, but sent through the contactless reader.
     */
    public byte[] getPiccData(int tag) {
        byte[] cmdbuf = new byte[]
                {
                        (byte) 0x80,
                        (byte) 0xca,
                        (byte) (tag >> 8),
                        (byte) tag
                };
        Logger.info(this.getClass(), "[EmvGetData]:cmdbuf " + HexUtil.toHex(cmdbuf, cmdbuf.length));
        ByteArrayPair res = transmitPiccApdu(cmdbuf);
        if (res == null)
            return null;
        Logger.info(this.getClass(), "[EmvGetData]:apduResult " + HexUtil.toHex(res.getFirst().buffer, res.getFirst().len));
        if (res.getFirst().buffer == null)
            return null;
        int available = Math.min(res.getFirst().len, res.getFirst().buffer.length);
        if (available < 3)
            return null;
        int valueLen = res.getFirst().buffer[2];
        if (valueLen < 0 || valueLen > available - 3)
            return null;
        byte[] value = new byte[valueLen];
        System.arraycopy(res.getFirst().buffer, 3, value, 0, valueLen);
        return value;
    }

    /**
     * 检测卡
     *
     * @param listener 监听器
     * @return 0
     */
    public int startDetect(final PosEmvCoreManager.EventListener listener) {
        // The polling thread reads this field on every callback, so a later start call redirects
        // the callbacks of a thread still running.
        this.listener = listener;
        // With nothing enabled, mag, icc and picc are switched on and stay on for later calls; m1
        // is not part of this default.
        if (!magEnabled && !iccEnabled && !piccEnabled && !m1Enabled){
            Logger.info(this.getClass(), "没有需要寻的卡，使用默认选项");
            Logger.info(this.getClass(), "There is no need to find the card，using default options");
            magEnabled = true;
            iccEnabled = true;
            piccEnabled = true;
        }
        // Reset before opening so that a closeAll from an earlier session does not end this new
        // loop at once.
        stopped = false;
        startTime = System.currentTimeMillis();
        if (magEnabled) {
            Logger.info(this.getClass(), "打开mag");
            Logger.info(this.getClass(), "Open the mag");
            magReader.open();
        }
        if (iccEnabled) {
            Logger.info(this.getClass(), "打开icc");
            Logger.info(this.getClass(), "Open the ICC");
            iccReader.open();
        }
        if (piccEnabled) {
            Logger.info(this.getClass(), "打开picc");
            Logger.info(this.getClass(), "Open the picc");
            // Runs before the picc reader opens; release is called on the timeout and error 83
            // paths below.
            PiccPowerHelper.prepare();
            piccReader.open();
        }
        if (m1Enabled) {
            Logger.info(this.getClass(), "打开m1");
            Logger.info(this.getClass(), "Open the m1");
            m1Reader.open();
        }
        // Polls without sleeping. Each pass checks mag, icc, picc and m1 in that order, so when
        // two cards are present the earlier reader wins. On a hit the other readers are closed and
        // the detected one is left open for later APDU exchange.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (magEnabled && magReader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到磁条卡");
                        Logger.info(this.getClass(), "Detect the magnetic stripe card");
                        closeIcc();
                        closeM1();
                        closePicc();
                        // Type codes reported are 4 for mag, 1 for icc, 2 for picc and 8 for m1,
                        // each with a null first argument.
                        CardReaderController.this.listener.onCardDetected(null, 4);
                        break;
                    }
                    if (iccEnabled && iccReader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到ICC卡");
                        Logger.info(this.getClass(), "Detect the ICC card");
                        closeMag();
                        closeM1();
                        closePicc();
                        CardReaderController.this.listener.onCardDetected(null, 1);
                        break;
                    }
                    if (piccEnabled) {
                        // Integer.toString(0x01) gives the string "1", passed as the card type to
                        // detect.
                        String cardType = Integer.toString(0x01);
                        int detectResult = piccReader.detect(cardType);
                        Logger.trace(this.getClass(), "piccCardReader.detect():" + detectResult);
                        if (detectResult == 0) {
                            Logger.info(this.getClass(), "检测到PICC卡");
                            Logger.info(this.getClass(), "The PICC card is detected");
                            closeMag();
                            closeIcc();
                            closeM1();
                            CardReaderController.this.listener.onCardDetected(null, 2);
                            break;
                        }
                        // 非接检测返回这两个错误码时上报错误并结束检测
                        else if (detectResult == 62332 || detectResult == 62532) {
                            // Leaves the thread directly with error 83, closing the readers and
                            // releasing picc power as the timeout below does.
                            closeAll();
                            CardReaderController.this.listener.onError(null, 83, 83);
                            PiccPowerHelper.release();
                            return;
                        }
                    }
                    if (m1Enabled && m1Reader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到M1卡");
                        Logger.info(this.getClass(), "The M1 card is detected");
                        closeMag();
                        closeIcc();
                        closePicc();
                        CardReaderController.this.listener.onCardDetected(null, 8);
                        break;
                    }
                    // Checked after all readers in a pass, so a card found in the final pass still
                    // wins. A zero timeout never expires here, leaving only a card or stopped to
                    // end the loop.
                    if (isTimedOut(startTime, timeoutSeconds * 1000)) {
                        closeAll();
                        CardReaderController.this.listener.onError(null, 1, 1);
                        PiccPowerHelper.release();
                        break;
                    }
                    // When closeAll sets stopped from outside, the loop ends here with no
                    // callback, and closeAll runs again on this thread.
                    if (stopped) {
                        closeAll();
                        break;
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * Same setup as startDetect. The loop differs: it calls the contactless detect with no type
     * and has no early exit on detect error codes. It also treats a zero timeout as one pass and
     * leaves on stopped without closing readers.
     */
    public int startDetectNew(final PosEmvCoreManager.EventListener listener) {
        Log.d("CardReader", "card detect_new");
        this.listener = listener;
        if (!magEnabled && !iccEnabled && !piccEnabled && !m1Enabled){
            Logger.info(this.getClass(), "没有需要寻的卡，使用默认选项");
            Logger.info(this.getClass(), "There is no need to find the card，using default options");
            magEnabled = true;
            iccEnabled = true;
            piccEnabled = true;
        }
        stopped = false;
        startTime = System.currentTimeMillis();
        if (magEnabled) {
            Logger.info(this.getClass(), "打开mag");
            Logger.info(this.getClass(), "Open the mag");
            magReader.open();
        }
        if (iccEnabled) {
            Logger.info(this.getClass(), "打开icc");
            Logger.info(this.getClass(), "Open the ICC");
            iccReader.open();
        }
        if (piccEnabled) {
            Logger.info(this.getClass(), "打开picc");
            Logger.info(this.getClass(), "Open the picc");
            PiccPowerHelper.prepare();
            piccReader.open();
        }
        if (m1Enabled) {
            Logger.info(this.getClass(), "打开m1");
            Logger.info(this.getClass(), "Open the m1");
            m1Reader.open();
        }
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (magEnabled && magReader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到磁条卡");
                        Logger.info(this.getClass(), "Detect the magnetic stripe card");
                        closeIcc();
                        closeM1();
                        closePicc();
                        CardReaderController.this.listener.onCardDetected(null, 4);
                        break;
                    }
                    if (iccEnabled && iccReader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到ICC卡");
                        Logger.info(this.getClass(), "Detect the ICC card");
                        closeMag();
                        closeM1();
                        closePicc();
                        CardReaderController.this.listener.onCardDetected(null, 1);
                        break;
                    }
                    if (piccEnabled && piccReader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到PICC卡");
                        Logger.info(this.getClass(), "The PICC card is detected");
                        closeMag();
                        closeIcc();
                        closeM1();
                        CardReaderController.this.listener.onCardDetected(null, 2);
                        break;
                    }
                    if (m1Enabled && m1Reader.detect() == 0) {
                        Logger.info(this.getClass(), "检测到M1卡");
                        Logger.info(this.getClass(), "The M1 card is detected");
                        closeMag();
                        closeIcc();
                        closePicc();
                        CardReaderController.this.listener.onCardDetected(null, 8);
                        break;
                    }
                    // Reached only when no card was found this pass. Zero thus reports error 1
                    // after one round, and picc power is released as on the timeout.
                    if (timeoutSeconds == 0) {
                        // 超时时间为0时只检测一轮
                        closeAll();
                        CardReaderController.this.listener.onError(null, 1, 1);
                        PiccPowerHelper.release();
                        break;
                    }
                    if (isTimedOut(startTime, timeoutSeconds * 1000)) {
                        closeAll();
                        CardReaderController.this.listener.onError(null, 1, 1);
                        PiccPowerHelper.release();
                        break;
                    }
                    if (stopped) {
                        break;
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * Reads a tag from the contactless card via getPiccData; readEmvData does the same over the
     * contact reader.
     */
    public byte[] readTlv(int tag) { return getPiccData(tag); }

    public byte[] readEmvData(int tag) { return getIccData(tag); }

    /**
     * Info always comes from the m1 reader, whichever card was detected.
     */
    public PosCardReaderInfo getCardReaderInfo() {
        return m1Reader.getCardReaderInfo();
    }

    /**
     * trackNo is passed unchanged to the magnetic reader's getTraceData.
     */
    public byte[] getMagTraceData(int trackNo) {
        return magReader.getTraceData(trackNo);
    }


    /**
     * Clears the flags only, so open readers stay open. A following startDetect with no setter
     * calls falls back to the default mag, icc and picc set.
     */
    public void resetCards() {
        Logger.info(this.getClass(), "resetCards>>>");
        iccEnabled = false;
        m1Enabled = false;
        magEnabled = false;
        piccEnabled = false;
    }

    public void setIccEnabled(boolean enabled) {
        Logger.info(this.getClass(), "设置支持IC卡");
        Logger.info(this.getClass(), "Set up the support IC card");
        iccEnabled = enabled;
    }

    public void setM1Enabled(boolean enabled) {
        Logger.info(this.getClass(), "设置支持M1卡");
        Logger.info(this.getClass(), "Set up the M1 card");
        m1Enabled = enabled;
    }

    public void setMagEnabled(boolean enabled) {
        Logger.info(this.getClass(), "设置支持磁条卡");
        Logger.info(this.getClass(), "Set up the support magnetic stripe card");
        magEnabled = enabled;
    }

    public void setPiccEnabled(boolean enabled) {
        Logger.info(this.getClass(), "设置支持PICC卡");
        Logger.info(this.getClass(), "Set up support for PICC card");
        piccEnabled = enabled;
    }

    /**
     * The polling loop reads this on every pass, so a change during detection applies to the
     * running timeout, still measured from the original startTime.
     */
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
