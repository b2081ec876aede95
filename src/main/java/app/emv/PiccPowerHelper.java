/*
 * Static switches for the contactless field that only log: each public method calls set with on or
 * off and a reason, producing a line such as "PICC field on (detection)".
 */
package app.emv;

import logging.Logger;

/**
 * 非接射频场电源: the contactless (PICC) field as the card search and the flows switch it. It is
 * on for detection (prepare) and for a contactless transaction (powerOn), and off after a
 * detection timed out (release), after a card was found (reset: the flow that needs it switches it
 * on again) and at the end (powerOff). No SDK call switches the field here, so each change goes to
 * the log.
 */
public final class PiccPowerHelper {
    /**
     * No instances: every method is static.
     */
    private PiccPowerHelper() {
    }

    /**
     * No state is kept, so repeated or unpaired calls simply log again.
     */
    private static void set(boolean value, String why) {
        Logger.info(PiccPowerHelper.class, "PICC field " + (value ? "on" : "off") + " (" + why + ")");
    }

    public static void prepare() {
        set(true, "detection");
    }

    public static void release() {
        set(false, "detection over");
    }

    public static void powerOn() {
        set(true, "transaction");
    }

    public static void powerOff() {
        set(false, "transaction over");
    }

    public static void reset() {
        set(false, "card found");
    }
}
