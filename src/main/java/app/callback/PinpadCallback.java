/*
 * Outcome of PIN entry: a PIN block with a no-PIN flag, a cancel, or an error code.
 */
package app.callback;

/**
 * 密码键盘结果回调.
 */
public interface PinpadCallback {
    void onFinish(byte[] pinBlock, boolean noPinEntered);

    void onCancel();

    void onError(int code);
}
