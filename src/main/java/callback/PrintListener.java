package callback;

/**
 * Print listener, the same as {@link PrintCallback}.
 */
public interface PrintListener extends PrintCallback {
}
