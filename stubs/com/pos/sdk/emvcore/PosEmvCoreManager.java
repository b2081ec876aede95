package com.pos.sdk.emvcore;

/**
 * Stand-in for the POS SDK's EMV kernel manager, as far as the terminal parameters go. It keeps
 * the terminal parameters the app last set, where EmvGetTermPara (and a test) can see them.
 */
public class PosEmvCoreManager {
    private static final PosEmvCoreManager DEFAULT = new PosEmvCoreManager();

    private PosEmvParam termPara = new PosEmvParam();

    public static PosEmvCoreManager getDefault() {
        return DEFAULT;
    }

    /** The kernel environment is ready from the start here, so there is nothing to set up. */
    public void EmvEnvInit() {
    }

    /** A copy of the kernel's terminal parameters. */
    public synchronized PosEmvParam EmvGetTermPara() {
        return termPara.copy();
    }

    public synchronized void EmvSetTermPara(PosEmvParam param) {
        termPara = param.copy();
    }
}
