/*
 * Passes each debug message to logging.Logger.debug, so its debugEnabled switch decides whether
 * the message appears.
 */
package log;

/**
 * Debug logging; hands on to {@link logging.Logger}.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(Class<?> clazz, String msg) {
        logging.Logger.debug(clazz, msg);
    }
}
