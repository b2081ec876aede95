/*
 * Splits track 2 text at its first separator and cuts fixed-width fields at fixed offsets after
 * it. It accepts '=', 'D' or 'd', so the magnetic and chip forms parse the same way. Bytes are
 * decoded with the platform default charset. maskPan stands apart and works on a PAN that has
 * already been extracted.
 */
package app.util;

/**
 * Fields of track 2 given as ASCII: the PAN, then '=' (or 'D' in tag 57 form), then expiry YYMM
 * and the 3-digit service code.
 */
public final class TrackParser {

    private TrackParser() {
    }

    private static int separator(String track2) {
        for (int i = 0; i < track2.length(); i++) {
            char c = track2.charAt(i);
            // The first separator wins, so the returned PAN never contains one.
            if (c == '=' || c == 'D' || c == 'd') {
                return i;
            }
        }
        return -1;
    }

    /** The characters before the separator among the first len bytes; all of them if none. */
    public static String getPan(byte[] track2, int len) {
        String s = new String(track2, 0, len);
        int sep = separator(s);
        return sep < 0 ? s : s.substring(0, sep);
    }

    /** YYMM after the separator, or null when track 2 is too short. */
    public static String getExpiredDate(byte[] track2) {
        return field(new String(track2), 1, 4);
    }

    public static String getServiceCode(byte[] track2) {
        return field(new String(track2), 5, 3);
    }

    private static String field(String s, int from, int len) {
        int sep = separator(s);
        // Offsets count from the separator: in "1234=25121010" the separator is at 4, the expiry
        // is characters 5-8 ("2512") and the service code is 9-11 ("101"). Text too short for the
        // whole field gives null, not a partial field.
        if (sep < 0 || sep + from + len > s.length()) {
            return null;
        }
        return s.substring(sep + from, sep + from + len);
    }

    /** Keeps the first 6 and last 4 digits and stars the rest, when mask is set. */
    public static String maskPan(String pan, boolean mask) {
        // A PAN of ten digits or fewer would leave nothing to star, so it is returned as is.
        if (pan == null || !mask || pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        // Appends length minus 10 stars, so a 16-digit PAN becomes 6 digits, 6 stars and 4 digits.
        for (int i = 10; i < pan.length(); i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }
}
