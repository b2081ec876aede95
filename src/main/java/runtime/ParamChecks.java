/*
 * Static helpers: checkNotNullParam throws NullPointerException with the parameter's name in the
 * message, and concat joins two strings, turning a null into "null".
 */
package runtime;

/**
 * 参数检查工具.
 */
public final class ParamChecks {

    private ParamChecks() {
    }

    public static void checkNotNullParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
