/*
 * A holder with no instances; its only content is the nested ScanCallback interface, which
 * delivers scanned text.
 */
package common;

/**
 * Holds the scan callback type.
 */
public final class ScanCallbacks {

    private ScanCallbacks() {
    }

    /**
     * 扫码结果回调.
     */
    public interface ScanCallback {
        void onScanResult(String result);
    }
}
