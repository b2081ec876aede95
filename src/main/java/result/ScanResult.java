/*
 * Wraps a ZXing Result so callers read only its decoded text; getText needs a non-null result.
 */
package result;

import com.google.zxing.Result;

/**
 * A code that the scan screen decoded.
 */
public class ScanResult {

    private final Result result;

    public ScanResult(Result result) {
        this.result = result;
    }

    public String getText() {
        return result.getText();
    }
}
