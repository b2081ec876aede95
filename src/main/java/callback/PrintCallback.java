/*
 * Receives a print job's start, its successful finish, or an error given as a numeric code and
 * text.
 */
package callback;

/**
 * 打印回调.
 */
public interface PrintCallback {
    void onStart();

    void onFinish();

    void onError(int code, String message);
}
