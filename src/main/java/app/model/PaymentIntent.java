/*
 * Reads transaction parameters from the wrapped Intent and falls back to a default for every extra
 * that is absent. There are no setters, so values come only from the Intent given to the
 * constructor. All the card-reader checks decode one bit field, use_device.
 */
package app.model;

import android.content.Intent;
import logging.Logger;

/**
 * 支付Intent
 * 封装交易时传递的参数
 */
public class PaymentIntent extends IntentWrapper {
    /**
     * An empty Intent, so every getter returns its default; TransactionContext.getCardUsage builds
     * one this way when no PaymentIntent was set.
     */
    public PaymentIntent() {
        super(new Intent());
    }

    public PaymentIntent(Intent intent) {
        super(intent);
    }

    // 获取交易金额
    public long getAmount() {
        try {
            // The amount may arrive as an int or a long extra, and reading a long as an int yields
            // the default 0. A zero therefore falls through to the long read. Example: int 1500
            // gives 1500; long 1500L gives 0 from the int read, then 1500.
            int val = intent.getIntExtra("amount", 0);
            return val != 0 ? val : intent.getLongExtra("amount", 0L);
        } catch (Exception e) {
            return intent.getLongExtra("amount", 0L);
        }
    }

    // 获取非接启动类型
    public int getContactlessStartType() {
        // 0x10 is also TransactionContext's initial startType, so an absent extra and a fresh
        // context agree.
        return intent.getIntExtra("contactlessStartType", 0x10);
    }

    // 获取其他金额
    public long getOtherAmount() {
        try {
            // Same int-then-long fallback as getAmount, under the key otheramount.
            int val = intent.getIntExtra("otheramount", 0);
            return val != 0 ? val : intent.getLongExtra("otheramount", 0L);
        } catch (Exception e) {
            return intent.getLongExtra("otheramount", 0L);
        }
    }

    // 获取超时时间
    public int getTimeout() {
        return intent.getIntExtra("timeout", 60);
    }

    // 是否支持零金额交易
    public boolean isSupportZeroAmount() {
        return intent.getBooleanExtra("ifSupportZeroAmout", false);
    }

    // 是否支持EC
    public boolean isSupportEc() {
        return intent.getBooleanExtra("isSupportEC", false);
    }

    // 是否EMV加载特定参数
    public boolean isEmvLoadSpec() {
        return intent.getBooleanExtra("ifEMV_LOAD_SPEC", false);
    }

    // 是否EMV加载非特定参数
    public boolean isEmvLoadUnspec() {
        return intent.getBooleanExtra("ifEMV_LOAD_UNSPEC", false);
    }

    // 是否使用磁条
    public boolean isUseMagnetic() {
        // use_device bits are 1 IC card, 2 magnetic stripe, 4 manual entry and 8 contactless. The
        // default 7 turns on only the first three. A caller sending 9 gets IC and contactless but
        // no stripe or manual entry.
        int flags = intent.getIntExtra("use_device", 7);
        Logger.log(PaymentIntent.class, "flag = " + flags);
        return (flags & 2) > 0;
    }

    // 是否使用非接
    public boolean isUseNfc() {
        int flags = intent.getIntExtra("use_device", 7);
        Logger.log(PaymentIntent.class, "flag = " + flags);
        // Bit 8 lies outside the default 7, so contactless is off unless the caller sets
        // use_device.
        return (flags & 8) > 0;
    }

    // 是否使用IC卡
    public boolean isUseIcc() {
        int flags = intent.getIntExtra("use_device", 7);
        Logger.log(PaymentIntent.class, "flag = " + flags);
        return (flags & 1) > 0;
    }

    // PBOC是否强制联机
    public boolean isPbocForceOnline() {
        // This and isSupportQ default to true when the extra is absent, while the other boolean
        // flags here default to false.
        return intent.getBooleanExtra("is PBOC force online", true);
    }

    // 是否支持Q
    public boolean isSupportQ() {
        return intent.getBooleanExtra("isSupportQ", true);
    }

    // 是否使用手动输入
    public boolean isUseManual() {
        int flags = intent.getIntExtra("use_device", 7);
        Logger.log(PaymentIntent.class, "flag = " + flags);
        return (flags & 4) > 0;
    }

    // The card readers a search may use, under the names the card search reads
    public boolean isMagUsed() { return isUseMagnetic(); }
    public boolean isIccUsed() { return isUseIcc(); }
    public boolean isRfUsed() { return isUseNfc(); }
    /** use_device has no Mifare (M1) bit, so a transfer never asks for the M1 reader. */
    public boolean isM1Used() { return false; }
}
