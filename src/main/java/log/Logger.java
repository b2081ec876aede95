package log;

/**
 * The logger under the name the EMV parameter models import; it is {@link logging.Logger}.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(Class<?> clazz, String msg) {
        logging.Logger.debug(clazz, msg);
    }
}
