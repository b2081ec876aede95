package app.util;

/**
 * Treats null and the zero-length string alike as empty; a string of spaces is not empty.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
