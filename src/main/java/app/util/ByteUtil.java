/*
 * Static helpers for the EMV code: hex wrappers over HexUtil, a BER-TLV header parser with
 * short-typed aliases, tag and TLV encoding through the tlv package, amount and PAN formatting,
 * and system-property access through SystemPropertyUtil. Several methods are aliases of one
 * another.
 */
package app.util;

import java.util.Arrays;
import tlv.Tlv;
import tlv.TlvBuilder;
import tlv.TlvTag;

/**
 * Byte, TLV and amount helpers of the EMV code. Hex conversion hands on to {@link HexUtil}.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static byte[] hexToBytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }

    public static String toHex(byte[] data) {
        // A null array throws NullPointerException at data.length.
        return HexUtil.toHex(data, 0, data.length);
    }

    public static String toHexOfLength(byte[] data, int len) {
        return HexUtil.toHex(data, 0, len);
    }

    public static String toHexRange(byte[] data, int off, int len) {
        return HexUtil.toHex(data, off, len);
    }

    /**
     * Reads the BER-TLV header at off: returns {tag, value offset, value length}, the tag being
     * its 1-3 bytes as a number (0x97, 0x9F06, 0xDF8119). Lengths may be short or 81/82/83 long
     * form. Returns null when the header runs past the end or is not a definite length; the value
     * itself is not checked against the end.
     */
    public static int[] parseIntTags(byte[] data, int off) {
        int i = off;
        if (i >= data.length) {
            return null;
        }
        int tag = data[i++] & 0xFF;
        // Low five bits all set mean more tag bytes follow, and each following byte with its high
        // bit set continues the tag; the i - off >= 3 check stops at three bytes. Example: 9F 06
        // reads 0x9F06, because 06 lacks the high bit, and DF 81 19 reads 0xDF8119.
        if ((tag & 0x1F) == 0x1F) {
            do {
                if (i >= data.length || i - off >= 3) {
                    return null;
                }
                tag = (tag << 8) | (data[i] & 0xFF);
            } while ((data[i++] & 0x80) != 0);
        }
        if (i >= data.length) {
            return null;
        }
        int len = data[i++] & 0xFF;
        // A byte of 0x00-0x7F is the length itself, while 0x81-0x83 announce one to three length
        // bytes, so 82 01 00 gives 256. 0x80 and anything from 0x84 up return null.
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 3 || i + n > data.length) {
                return null;
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (data[i++] & 0xFF);
            }
        } else if (len == 0x80) {
            return null;
        }
        // Example: 9F 02 06 ... at offset 0 gives {0x9F02, 3, 6}.
        return new int[]{tag, i, len};
    }

    /**
     * {@link #parseIntTags} for two-byte tags, as shorts (0x9F06 becomes -24826). Never null: a
     * bad header, or a tag or offset that does not fit a short, gives an empty array.
     */
    public static short[] parseShortTags(byte[] data, int off) {
        int[] t = parseIntTags(data, off);
        // Three-byte tags fail the 0xFFFF check, so DF8119 gives an empty array; callers must
        // check the length before indexing.
        if (t == null || t[0] > 0xFFFF || t[1] > Short.MAX_VALUE || t[2] > Short.MAX_VALUE) {
            return new short[0];
        }
        // Tags above 0x7FFF come out negative; masking with 0xFFFF recovers them.
        return new short[]{(short) t[0], (short) t[1], (short) t[2]};
    }

    public static short[] parseTlv(byte[] data, int off) {
        return parseShortTags(data, off);
    }

    public static short[] parseTlvAt(byte[] data, int off) {
        return parseShortTags(data, off);
    }

    /** The tag's bytes: one byte when the high byte is 0 (0x95), else two. */
    public static byte[] tagToBytes(short tag) {
        // The mask turns a negative short back into the unsigned tag, so (short) 0x9F06 converts
        // as 0x9F06 rather than as a negative int.
        return HexUtil.intToBytes(tag & 0xFFFF);
    }

    public static byte[] encodeTag(short tag) {
        return tagToBytes(tag);
    }

    public static byte[] tagName(short tag) {
        return tagToBytes(tag);
    }

    /**
     * Writes tag, BER length and valLen bytes of val from valOff into dst at dstOff, and returns
     * the offset after it. A null val writes valLen zero bytes.
     */
    public static int packTlv(short tag, byte[] val, int valOff, byte[] dst, int dstOff, int valLen) {
        // A range ending past val's end is zero-padded by copyOfRange, but a valOff beyond
        // val.length throws.
        byte[] value = val == null ? new byte[valLen] : Arrays.copyOfRange(val, valOff, valOff + valLen);
        byte[] tlv = new TlvBuilder().add(new Tlv(new TlvTag(tagToBytes(tag)), value)).toByteArray();
        // dst must hold the whole encoded TLV; returning dstOff plus its length lets consecutive
        // calls chain.
        System.arraycopy(tlv, 0, dst, dstOff, tlv.length);
        return dstOff + tlv.length;
    }

    public static int putField(short tag, byte[] val, int valOff, byte[] dst, int dstOff, int valLen) {
        return packTlv(tag, val, valOff, dst, dstOff, valLen);
    }

    /** The amount's digits left-padded to the 12 the kernel takes; null gives twelve zeros. */
    public static String toBcdAmount(String amount) {
        // Non-digits are removed first, so "12.34" becomes "000000001234"; inputs of more than 12
        // digits are not cut.
        StringBuilder sb = new StringBuilder(amount == null ? "" : amount.replaceAll("[^0-9]", ""));
        while (sb.length() < 12) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** The PAN from the hex of tag 5A: the trailing 'F' padding is dropped. */
    public static String trimPan(String hex) {
        int end = hex.length();
        // Only trailing F or f is removed: "4111111111111111F" gives "4111111111111111".
        while (end > 0 && (hex.charAt(end - 1) == 'F' || hex.charAt(end - 1) == 'f')) {
            end--;
        }
        return hex.substring(0, end);
    }

    /**
     * Track 2 hex is trimmed the same way, so only the trailing padding goes.
     */
    public static String hexToTrack2(String hex) {
        return trimPan(hex);
    }

    /** Marks the start of a transfer; nothing is kept across it. */
    public static void start() {
    }

    /** Marks the end of a transfer. */
    public static void stop() {
    }

    public static String getSystemProperty(String key, String def) {
        return SystemPropertyUtil.getProperty(key, def);
    }

    public static void setSystemProperty(String key, String value) {
        SystemPropertyUtil.setProperty(key, value);
    }
}
