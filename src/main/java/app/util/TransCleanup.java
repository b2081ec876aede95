/*
 * Groups the EMV core and contactless field calls that tear down a contactless transaction into
 * two separate steps. A caller can therefore release the device without reinitialising the kernel.
 */
package app.util;

import app.emv.PiccPowerHelper;

import com.pos.sdk.emvcore.PosEmvCoreManager;

/**
 * Ends a failed contactless transaction: close releases the card and switches the contactless
 * field off, reset starts the kernel afresh and clears the card scheme, so the next transaction
 * begins clean.
 */
public class TransCleanup {

    public void close() {
        // The EMV core's hold on the device is released before the field is switched off.
        PosEmvCoreManager.getDefault().EmvDevRelease();
        PiccPowerHelper.powerOff();
    }

    public void reset() {
        PosEmvCoreManager.getDefault().EmvEnvInit();
        // The brand is stored on the shared AppConfig transaction, so clearing it here affects
        // every later reader of that object.
        AppConfig.getInstance().currentTran.setCardBrand(null);
    }
}
