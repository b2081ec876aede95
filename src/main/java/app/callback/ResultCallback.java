package app.callback;

/**
 * A scan's result or its end, as {@link callback.ResultCallback} takes them.
 */
public interface ResultCallback extends callback.ResultCallback {
}
