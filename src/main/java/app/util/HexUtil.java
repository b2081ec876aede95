/*
 * Converts between byte arrays and upper-case hex text, and offers a few small byte helpers. The
 * toHex variants, toHexString and dump all reduce to the three-argument toHex. On the parse side,
 * padLeftHex and the length-limited overload both feed hexToBytes. No state is kept.
 */
package app.util;

/**
 * Hex text and byte conversions. This is the one implementation behind every hex helper of the
 * tree (tlv.*, util.ByteUtil, common.ByteUtil, app.codec.HexCodec, ByteUtil, BcdCodec).
 */
public final class HexUtil {

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /** Upper-case hex of len bytes from off, no separators. */
    public static String toHex(byte[] data, int off, int len) {
        char[] out = new char[len * 2];
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF turns a signed byte such as -97 into 159 (0x9F), so the shifts
            // below yield the nibbles 9 and F rather than sign bits.
            int v = data[off + i] & 0xFF;
            out[2 * i] = DIGITS[v >>> 4];
            out[2 * i + 1] = DIGITS[v & 0x0F];
        }
        return new String(out);
    }

    public static String toHex(byte[] data, int len) {
        return toHex(data, 0, len);
    }

    public static String toHexString(byte[] data, int off, int len) {
        return toHex(data, off, len);
    }

    public static String toHexString(byte[] data, int len) {
        return toHex(data, 0, len);
    }

    public static String dump(byte[] data, int len) {
        return toHex(data, 0, len);
    }

    /**
     * Either case is accepted. Odd-length text gets one leading '0', so "15000" gives 01 50 00;
     * null gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // The pad aligns the pairs from the right, so the numeric value of the text is unchanged.
        if ((hex.length() & 1) != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each output byte joins two characters: "9f" gives 9 shifted left to 0x90, ORed with
            // 0x0F, which is 0x9F.
            out[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return out;
    }

    private static int digit(char c) {
        // Character.digit returns -1 for anything outside 0-9, a-f and A-F, and that becomes an
        // exception naming the character.
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IllegalArgumentException("not a hex digit: '" + c + "'");
        }
        return d;
    }

    /** Converts the first hexLen characters of hex. */
    public static byte[] hexToBytes(String hex, int hexLen) {
        // substring throws when hexLen is larger than the text's length.
        return hexToBytes(hex.substring(0, hexLen));
    }

    /** Left-pads hex with '0' to digits characters, then converts it. */
    public static byte[] padLeftHex(String hex, int digits) {
        StringBuilder sb = new StringBuilder();
        // Text already at or over digits characters gets no padding and is not cut; "5A3" with 6
        // digits becomes "0005A3", which gives 00 05 A3.
        for (int i = hex.length(); i < digits; i++) {
            sb.append('0');
        }
        return hexToBytes(sb.append(hex).toString());
    }

    public static byte[] hexToBytesPadded(String hex, int digits) {
        return padLeftHex(hex, digits);
    }

    /** The value in as few big-endian bytes as it needs (at least one), e.g. 0x9F26 gives 9F 26. */
    public static byte[] intToBytes(int value) {
        int n = 1;
        // n grows while some higher byte is non-zero, using an unsigned shift, so 0 yields the
        // single byte 00 and -1 needs all four bytes, FF FF FF FF.
        while (n < 4 && (value >>> (8 * n)) != 0) {
            n++;
        }
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            // The most significant kept byte is written first.
            out[i] = (byte) (value >>> (8 * (n - 1 - i)));
        }
        return out;
    }

    public static boolean containsByte(byte[] data, byte value) {
        for (byte b : data) {
            if (b == value) {
                return true;
            }
        }
        return false;
    }

    /** Drops the trailing zero bytes, e.g. of a 0-padded name buffer. */
    public static byte[] trimNulls(byte[] data) {
        int len = data.length;
        // An empty or all-zero input gives an empty array.
        while (len > 0 && data[len - 1] == 0) {
            len--;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return out;
    }
}
