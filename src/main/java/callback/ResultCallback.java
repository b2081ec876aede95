/*
 * Receives a scan's decoded text through onResult, and an end status code with a message through
 * onFinish.
 */
package callback;

/**
 * 扫码结果回调.
 */
public interface ResultCallback {
    void onResult(String result);

    void onFinish(int code, String message);
}
