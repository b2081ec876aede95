/*
 * A callback with a single method, invoked once initialisation has completed; it carries no result
 * data.
 */
package callback;

/**
 * 初始化完成回调.
 */
public interface InitCallback {
    void onInitialized();
}
