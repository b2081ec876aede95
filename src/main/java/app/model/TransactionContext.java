/*
 * Holds the mutable state of one transaction in private fields with plain getters and setters. A
 * second set of accessors exposes the names other components call. Those aliases mostly read or
 * write the same fields, so a write through one name shows through the other. Only setErrorCode
 * reaches outside the object, pushing the code into the PBOC service as well as storing it.
 */
package app.model;

import android.content.Context;
import app.device.ServiceManager;

/**
 * 交易上下文：保存交易过程中的各种状态和数据
 * 包括：交易金额、卡片信息、模式、结果等
 */
public class TransactionContext {
    /**
     * getType, getFunType, setFunType and setPbocType all map onto this one value. Setting the
     * PBOC type therefore replaces the function type, and the reverse.
     */
    private int state = 0;                              // 状态
    private int mode = ModeFlags.modeSingle;            // 模式
    /**
     * 0x10 equals PaymentIntent's default contactless start type; setContactlessStartType writes
     * here.
     */
    private int startType = 0x10;                        // 启动类型
    private String pan = "";                            // 卡号
    /**
     * Balance and other amount are strings that start at 0.00, not numeric values.
     */
    private String balance = "0.00";                    // 余额
    private String otherAmount = "0.00";                // 其他金额
    private String cardBrand;                           // 卡品牌
    private String transDate;                           // 交易日期
    private String errorMessage;                        // 错误信息
    private String cardSeqNum;                          // 卡序列号
    private byte[] cardData;                            // 卡片数据
    private int lastErrCode;                            // 最后错误码
    private int resultCode;                             // 结果码
    private int sequence;                               // 序列号
    private int cardType = 1;                           // 卡类型
    /**
     * While this is null, getCardUsage returns a new default PaymentIntent on each call. That
     * default has use_device 7, so IC, stripe and manual entry are on but contactless is off.
     */
    private PaymentIntent extraParams = null;           // 扩展参数

    // 标志位
    private boolean emvEnabled = false;
    private boolean manualEntry = false;
    private boolean contactless = false;                // 是否支持非接
    /**
     * setForceOnline stores the inverse here. isForcedOnline and isOnlineRequired both return its
     * negation, so they always agree and stay true until something sets offline.
     */
    private boolean offline = false;                    // 是否脱机交易
    private boolean signatureRequired = false;          // 是否需要签名
    private boolean autoConfirm = true;                 // 是否自动确认
    private boolean supportEmv = false;                 // 是否支持EMV

    public TransactionContext(Context context) {
    }

    // Getter方法
    public String getBalance() { return this.balance; }
    public PaymentIntent getExtraParams() { return this.extraParams; }
    public String getPan() { return this.pan; }
    public int getStartType() { return startType; }
    public String getCardBrand() { return this.cardBrand; }
    public String getTransDate() { return this.transDate; }
    public String getErrorMessage() { return this.errorMessage; }
    public int getLastErrCode() { return this.lastErrCode; }
    public boolean isSupportEmv() { return this.supportEmv; }
    public byte[] getCardData() { return this.cardData; }
    public String getOtherAmount() { return this.otherAmount; }
    public int getResultCode() { return this.resultCode; }
    public int getSequence() { return this.sequence; }
    public int getCardType() { return this.cardType; }
    public int getState() { return this.state; }
    public boolean isSignatureRequired() { return this.signatureRequired; }
    public boolean isManualEntry() { return this.manualEntry; }
    public boolean isAutoConfirm() { return this.autoConfirm; }
    public boolean isOffline() { return this.offline; }
    public boolean isContactless() { return this.contactless; }

    // Setter方法
    public void setTransDate(String date) { this.transDate = date; }
    public void setErrorMessage(String message) { this.errorMessage = message; }
    public void setErrorCode(int code) {
        // Stored locally first, so lastErrCode holds the code even when the service call below
        // fails.
        this.lastErrCode = code;
        // Any exception from the service lookup or the call is printed and swallowed, so callers
        // cannot tell whether the PBOC side received the code.
        try { ServiceManager.getInstence().getPboc().setLastErrCode(code); } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setSupportEmv(boolean supportEmv) {this.supportEmv = supportEmv;}
    public void setCardData(byte[] data) {this.cardData = data;}
    public void setMode(int mode) {this.mode = mode;}
    public void setOtherAmount(String amount) {this.otherAmount = amount;}
    public void setResultCode(int code) {this.resultCode = code;}
    public void setSequence(int sequence) {this.sequence = sequence;}
    public void setState(int state) {this.state = state;}
    public void setSignatureRequired(boolean required) {this.signatureRequired = required;}
    public void setManualEntry(boolean entry) { this.manualEntry = entry; }
    public void setOffline(boolean offline) { this.offline = offline; }
	public void setBalance(String balance) { this.balance = balance; }
    public void setExtraParams(PaymentIntent params) { this.extraParams = params; }
    public void setPan(String pan) { this.pan = pan; }
    public void setCardSeqNum(String seqNum) { this.cardSeqNum = seqNum; }
    public void setStartType(int startType){this.startType = startType;}
    public void setCardBrand(String brand) { this.cardBrand = brand; }

    // The names the contact flow (PbocTransaction), the card search and the EMV bridge use. Most
    // are the fields above under another name; amount, zero-amount, trusted-card, CVM and
    // response code are kept only here.
    private String amount;                              // 交易金额, null until set
    private boolean supportZeroAmount = false;          // 是否支持零金额
    private boolean trustedCard = false;                // nothing sets it
    private int cvmFlag = 0;                            // nothing sets it
    private String respCode;                            // 响应码 (F39)

    public String getAmount() { return this.amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public int getType() { return getState(); }
    public int getFunType() { return getState(); }
    public void setFunType(int type) { setState(type); }
    public void setPbocType(int type) { setState(type); }
    public int getSequenceNumber() { return getSequence(); }
    public String getTransactionDate() { return getTransDate(); }
    public void setPaymentIntent(PaymentIntent intent) { setExtraParams(intent); }
    public void setContactlessStartType(int type) { setStartType(type); }
    public void setForceOnline(boolean forceOnline) { setOffline(!forceOnline); }
    public boolean isForcedOnline() { return !isOffline(); }
    public boolean isOnlineRequired() { return !isOffline(); }
    /**
     * EC support shares supportEmv with setSupportEmv, so the last call of either decides both
     * isEcashSupported and isSupportEmv. setEcEnabled writes a separate field.
     */
    public void setSupportEc(boolean support) { setSupportEmv(support); }
    public boolean isEcashSupported() { return isSupportEmv(); }
    public void setEcEnabled(boolean enabled) { this.emvEnabled = enabled; }
    public void setSupportZeroAmount(boolean support) { this.supportZeroAmount = support; }
    /** True lets a zero amount through without asking for one. */
    public boolean isAmountRequired() { return this.supportZeroAmount; }
    public boolean isNeedAmount() { return isAmountRequired(); }
    public boolean isTrustedCard() { return this.trustedCard; }
    public int getCvmFlag() { return this.cvmFlag; }
    /**
     * Track 2 goes into pan, so getPan returns the track 2 text after this call; whichever of
     * setPan and setTrack2 runs last wins.
     */
    public void setTrack2(String track2) { setPan(track2); }
    /** The last result text ("approval", "Transaction rejection"...); "" before the first. */
    public String getIcResult() { return this.errorMessage == null ? "" : this.errorMessage; }
    /**
     * Shares signatureRequired: setting the EC auth flag also makes isSignatureRequired and
     * needsExceptionCheck true.
     */
    public void setEcAuthFlag(boolean flag) { setSignatureRequired(flag); }
    public boolean needsExceptionCheck() { return isSignatureRequired(); }
    /**
     * Script result and issuer script share cardData with setCardData, so getIssuerScript returns
     * whichever bytes any of the three setters stored last.
     */
    public void setScriptResult(byte[] result) { setCardData(result); }
    public byte[] getIssuerScript() { return getCardData(); }
    public void setRespCode(String code) { this.respCode = code; }
    public String getF39RetCode() { return this.respCode; }
    /**
     * The card readers the transfer asked for (use_device of its PaymentIntent); before a
     * transfer sets one, the PaymentIntent defaults.
     */
    public PaymentIntent getCardUsage() { return this.extraParams != null ? this.extraParams : new PaymentIntent(); }
}
