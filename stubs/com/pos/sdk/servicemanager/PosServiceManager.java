package com.pos.sdk.servicemanager;

/**
 * Stand-in for the POS SDK's service manager: the number of security processors (SP) of the
 * device, taken from the system property pos.sp.count (default 1).
 */
public class PosServiceManager {
    private static final PosServiceManager DEFAULT = new PosServiceManager();

    public static PosServiceManager getDefault() {
        return DEFAULT;
    }

    public int getNumberOfSp() {
        return Integer.getInteger("pos.sp.count", 1);
    }

    /** The newer name of the same count; the capability probe only looks for it. */
    public int getNumOfSpCount() {
        return getNumberOfSp();
    }
}
