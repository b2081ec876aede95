/*
 * A lazily created singleton whose public fields the flow code reads and writes directly. init
 * must run before currentTran, merchant or load are used, since it stores the Context that
 * TransactionContext and TerminalStore are built from. pinState and the two loaded flags are
 * private and are written through their setters.
 */
package app.util;

import android.content.Context;

import app.model.TerminalStore;
import app.model.TransactionContext;
import com.pos.sdk.security.PedRsaPinKey;

/**
 * 全局配置和当前交易: the process-wide settings and session shared by the device bridges and the
 * EMV flows. Fields are public and read and written in place.
 */
public class AppConfig {
    private static AppConfig instance;

    /**
     * Set by init; load and the stores that init builds depend on it.
     */
    public Context context;

    // Versions and names, filled by ServiceManager and BeeperBinder
    public String appName;
    public String appPackage;
    public String appVersion;
    public String firmwareVersion;
    public String sdkVersion;
    public String spVersion;
    public String name;

    /** The current transaction; init creates it. */
    public TransactionContext currentTran;
    /** Merchant and terminal ids; init creates it. */
    public TerminalStore merchant;

    /** The card type of the last card search: 257 error, 258 magnetic, 259 IC, 260 contactless, 261 M1. */
    public int cardType;
    /** Card search timeout in seconds, from the start-of-transfer extras. */
    public int timeout = 60;

    public boolean supportQPboc;
    public boolean emvLoadSpec;
    public boolean emvLoadUnspec;
    public boolean debitCreditSupport;
    public boolean voidTrans;
    public boolean preAuthTrans;

    /** The card's RSA PIN key for an enciphered offline PIN. */
    public PedRsaPinKey rsaPinKey;
    /** 0 plain offline PIN, 1 enciphered offline PIN, 2 online PIN. */
    private int pinState;
    private boolean appLoaded;
    private boolean capkLoaded;

    /** Mastercard terminal risk management data (9F1D) as hex; unset gives an empty 9F1D. */
    public String terminalRiskData;

    /** Scan timeout as startScan received it. */
    public long scanTimeout;
    public Object scanConfig;

    /**
     * synchronized so that concurrent first callers share one instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * A second call replaces both objects, so references taken before it keep the old transaction
     * and merchant.
     */
    public void init(Context context) {
        this.context = context;
        this.currentTran = new TransactionContext(context);
        this.merchant = new TerminalStore(context);
    }

    /** Reads the merchant and terminal ids again from their store. */
    public void load() {
        // Uses the Context from init; called before init, it passes null to TerminalStore.
        this.merchant = new TerminalStore(context);
    }

    /** The terminal serial number (tag 9F1E), from ro.serialno. */
    public String getSerialNumber() {
        return SystemPropertyUtil.getProperty("ro.serialno", "");
    }

    public void setPinState(int pinState) {
        this.pinState = pinState;
    }

    public void setAppLoaded(boolean appLoaded) {
        this.appLoaded = appLoaded;
    }

    public void setCapkLoaded(boolean capkLoaded) {
        this.capkLoaded = capkLoaded;
    }
}
