/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties
 * class through reflection, because it is not in the public SDK. Every failure is logged and
 * swallowed: a read falls back to the caller's default, and a write simply returns.
 */
package app.util;

import java.lang.reflect.Method;
import logging.Logger;

/**
 * Android system properties, through the hidden android.os.SystemProperties.
 */
public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    private static Method method(String name) throws ReflectiveOperationException {
        // Both get and set are looked up with a (String, String) signature, and the lookup is
        // repeated on every call.
        return Class.forName("android.os.SystemProperties").getMethod(name, String.class, String.class);
    }

    /** The property's value, or def when it is unset or cannot be read. */
    public static String getProperty(String key, String def) {
        try {
            // The methods are static, so invoke takes null as the receiver.
            return (String) method("get").invoke(null, key, def);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException is caught as well, so no failure of the lookup or the call reaches
            // the caller.
            Logger.error(SystemPropertyUtil.class, "get " + key + ": " + e);
            return def;
        }
    }

    /** Setting fails (and is logged) where the app lacks the system rights for the key. */
    public static void setProperty(String key, String value) {
        try {
            method("set").invoke(null, key, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.error(SystemPropertyUtil.class, "set " + key + "=" + value + ": " + e);
        }
    }
}
