/*
 * Walks each byte from the high bit down and lists the set bits, comma-separated.
 */
package app.util;

/**
 * Readable list of the bits set in a bit map such as the TVR (95) or the TSI (9B), in EMV's
 * naming: "B1b8" is byte 1, bit 8 (the high bit).
 */
public final class BitmapDescriber {

    private BitmapDescriber() {
    }

    public static String describe(byte[] bits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            for (int b = 7; b >= 0; b--) {
                if ((bits[i] >> b & 1) != 0) {
                    // Example: {0x80, 0x04} gives "B1b8, B2b3".
                    sb.append(sb.length() == 0 ? "" : ", ").append('B').append(i + 1).append('b').append(b + 1);
                }
            }
        }
        return sb.toString();
    }
}
