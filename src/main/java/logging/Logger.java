/*
 * Static wrappers over android.util.Log. Each level method tags its line with the caller's simple
 * class name, or PosSdk when the class is null, and String.valueOf turns a null message into the
 * text "null". Debug, log and trace output appear only when their switch is on. debug(clazz, msg)
 * reads debugEnabled and log(clazz, msg) reads enabled at call time, so changing a switch affects
 * the very next call. beginInit or beginInitNoSp should run before endInit, which reports the
 * milliseconds since the latest begin.
 */
package logging;

import android.util.Log;

/**
 * 日志工具, 所有日志经 android.util.Log 输出, 标签为调用类的简单类名.
 */
public final class Logger {

    public static final String TAG = "PosSdk";

    /**
     * Debug output switches: debugEnabled for the EMV flows, isDebug for the printer bridge, enabled
     * for the print classes.
     */
    public static boolean debugEnabled = true;
    public static boolean isDebug = true;
    public static boolean enabled = true;
    public static boolean traceEnabled = false;

    /**
     * Start time in epoch milliseconds; both begin methods write it and endInit reads it.
     */
    private static long initStart;

    private Logger() {
    }

    private static String tag(Class<?> clazz) {
        return clazz == null ? TAG : clazz.getSimpleName();
    }

    public static void info(Class<?> clazz, String msg) {
        Log.i(tag(clazz), String.valueOf(msg));
    }

    /**
     * The given tag replaces the class name as the Log tag, and the class name moves to the front
     * of the message instead; a null msg is concatenated as "null".
     */
    public static void info(Class<?> clazz, String tag, String msg) {
        Log.i(tag, tag(clazz) + ": " + msg);
    }

    public static void debug(Class<?> clazz, String msg) {
        debug(clazz, debugEnabled, msg);
    }

    public static void debug(Class<?> clazz, boolean enable, String msg) {
        if (enable) {
            Log.d(tag(clazz), String.valueOf(msg));
        }
    }

    public static void error(Class<?> clazz, String msg) {
        Log.e(tag(clazz), String.valueOf(msg));
    }

    public static void error(Class<?> clazz, String tag, String msg) {
        Log.e(tag, tag(clazz) + ": " + msg);
    }

    public static void warn(Class<?> clazz, String msg) {
        Log.w(tag(clazz), String.valueOf(msg));
    }

    public static void warn(Class<?> clazz, boolean enable, String msg) {
        if (enable) {
            warn(clazz, msg);
        }
    }

    public static void log(Class<?> clazz, String msg) {
        debug(clazz, enabled, msg);
    }

    public static void log(Class<?> clazz, boolean enable, String msg) {
        debug(clazz, enable, msg);
    }

    /**
     * Verbose level, silent by default because traceEnabled starts false.
     */
    public static void trace(Class<?> clazz, String msg) {
        if (traceEnabled) {
            Log.v(tag(clazz), String.valueOf(msg));
        }
    }

    public static void trace(String msg) {
        trace(null, msg);
    }

    /**
     * 开始新的交易日志.
     */
    public static void clear() {
        Log.i(TAG, "---------------- new transaction ----------------");
    }

    public static void beginInit() {
        initStart = System.currentTimeMillis();
        Log.i(TAG, "init begin");
    }

    public static void beginInitNoSp() {
        initStart = System.currentTimeMillis();
        Log.i(TAG, "init (no SP) begin");
    }

    public static void endInit() {
        Log.i(TAG, "init end, " + (System.currentTimeMillis() - initStart) + " ms");
    }
}
