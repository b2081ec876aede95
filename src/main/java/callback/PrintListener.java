package callback;

/**
 * {@link PrintCallback} under the name that the app's print feedback implements.
 */
public interface PrintListener extends PrintCallback {
}
