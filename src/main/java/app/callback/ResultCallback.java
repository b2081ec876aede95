package app.callback;

/**
 * {@link callback.ResultCallback} under the name that the scanner bridge imports.
 */
public interface ResultCallback extends callback.ResultCallback {
}
