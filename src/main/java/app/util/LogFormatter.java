/*
 * Turns tag and value bytes into hex text through HexUtil, and rewrites track 2 equivalent data
 * into track 2 form. Nothing is kept between calls.
 */
package app.util;

/**
 * Text forms of tags, values and track 2 for the logs and the card data.
 */
public final class LogFormatter {

    private LogFormatter() {
    }

    /** The tag bytes as hex, with a space between bytes when spaced is set. */
    public static String format(byte[] tag, boolean spaced) {
        String hex = HexUtil.toHex(tag, 0, tag.length);
        // The regex adds a space after every pair that another character follows, so 9F26 becomes
        // "9F 26" with no trailing space.
        return spaced ? hex.replaceAll("(..)(?=.)", "$1 ") : hex;
    }

    public static String formatTag(byte[] tag, boolean spaced) {
        return format(tag, spaced);
    }

    public static String formatBytes(byte[] value) {
        return HexUtil.toHex(value, 0, value.length);
    }

    public static String formatValue(byte[] value) {
        return formatBytes(value);
    }

    /** Expanded track 2 equivalent data (tag 57) as track 2: 'D' becomes '=', the 'F' pad goes. */
    public static String formatTrack2(String track2) {
        // Both cases of the separator are replaced before trimPan receives the text.
        return ByteUtil.trimPan(track2.replace('D', '=').replace('d', '='));
    }
}
