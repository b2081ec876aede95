/*
 * A lazily created singleton holds one TransferListener. Every notify and post method packs its
 * arguments into an array and funnels them into notifyWithArgs, which casts them according to the
 * event code.
 */
package app.cardsearch;

import android.content.Intent;

import app.listener.TransferListener;
import logging.Logger;

import java.util.List;

/**
 * 交易事件分发: hands each event of the card search and of the EMV flows to the registered
 * TransferListener by its code (0 error, 1 card found, 3 application list, 4 certificate, 5 card
 * info, 6 PIN, 7 online request, 8 result, 10 balance, 11 log, 14 selected AID, the rest steps).
 * notifyWithArgs is the one dispatcher; the other names hand on to it. Events arrive on the thread
 * that posts them; with no listener registered they are dropped.
 */
public class ListenerRegistry {
    private static ListenerRegistry instance;

    /**
     * volatile so that a listener registered on one thread is seen by events posted from another;
     * notifyWithArgs copies it into a local so a concurrent register cannot swap it mid-dispatch.
     */
    private volatile TransferListener listener;
    /** The flow's status as the card search sets it (2: the contact flow runs). */
    private volatile int status;

    /**
     * synchronized so that two first callers on different threads get the same instance.
     */
    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    /** Replaces the registered listener. */
    public void register(TransferListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void notifyWithArgs(int code, Object... args) {
        TransferListener l = listener;
        Logger.info(getClass(), "event " + code + (l == null ? " dropped, no listener" : ""));
        if (l == null) {
            return;
        }
        switch (code) {
            case 0: l.onError((Intent) args[0]); break;
            case 1: l.onCardDetected((Integer) args[0], (Intent) args[1]); break;
            case 3: l.onSelectApplication((List<String>) args[0]); break;
            case 4: l.onConfirmCertInfo((String) args[0], (String) args[1]); break;
            case 5: l.onConfirmCardInfo((Intent) args[0]); break;
            case 6: l.onRequestPinpad((Boolean) args[0], (Integer) args[1]); break;
            case 7: l.onRequestOnline((Intent) args[0]); break;
            case 8: l.onTransferResult((Integer) args[0], (Intent) args[1]); break;
            case 10: l.onReadEcBalance((Intent) args[0]); break;
            case 11: l.onReadCardLog((Intent) args[0]); break;
            case 14: l.onSelectedAid((String) args[0]); break;
            default: l.onStep(code); break;
        }
    }

    /**
     * Passes payload as the only argument, which suits the codes whose handler takes one value (0,
     * 3, 5, 7, 10, 11, 14).
     */
    public void notifyResult(int code, Object payload) { notifyWithArgs(code, payload); }

    public void notifyEvent(int code, Object a, Object b) { notifyWithArgs(code, a, b); }

    public void notifyStep(int step) { notifyWithArgs(step); }

    public void notifyString(int code, String s) { notifyWithArgs(code, s); }

    /**
     * cardType is boxed to Integer, matching the cast that codes 1 and 8 apply to args[0].
     */
    public void postResult(int code, int cardType, Intent data) { notifyWithArgs(code, cardType, data); }

    public void postMessage(int code, Intent data) { notifyWithArgs(code, data); }

    /**
     * For code 0 only args[0] is read, so extra is not passed on there.
     */
    public void postError(int code, Intent error, Object extra) { notifyWithArgs(code, error, extra); }

    public void setStatus(int status) { this.status = status; }
}
