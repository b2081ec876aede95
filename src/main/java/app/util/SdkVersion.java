/*
 * Holds two SDK version strings in static fields shared by the whole process, and a timeout check
 * measured on the wall clock.
 */
package app.util;

/**
 * The card reader SDK version found by the capability probe, and the shared timeout test.
 */
public final class SdkVersion {
    /**
     * Static, so every caller in the process sees the last value written by setLegacySdkVersion.
     */
    private static String legacySdkVersion;
    private static String sdkVersion;

    private SdkVersion() {
    }

    /** True once more than timeoutMs has passed since startMs; 0 never times out. */
    public static boolean isTimedOut(long startMs, int timeoutMs) {
        // With startMs 1000 and timeoutMs 500, the result is false at 1500 and true at 1501,
        // because the test is strictly greater.
        return timeoutMs != 0 && System.currentTimeMillis() - startMs > timeoutMs;
    }

    public static void setLegacySdkVersion(String version) {
        legacySdkVersion = version;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }
}
