/*
 * Pairs a tag with its raw value bytes and offers several readings of them. The value array is
 * stored as given, without a copy, and getValueHex, getHexValue and getValueAsString all return
 * the same hex text.
 */
package tlv;

import app.util.HexUtil;

/**
 * One tag and its value. A null value is kept as a zero-length one.
 */
public class Tlv {
    /**
     * Package-private so that TlvTree and TlvBuilder can read the tag directly.
     */
    final TlvTag tag;
    private final byte[] value;

    public Tlv(TlvTag tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value;
    }

    public byte[] getValue() {
        return value;
    }

    /** The value as hex text, e.g. 01 50 00 gives "015000". */
    public String getValueHex() {
        return HexUtil.toHex(value, 0, value.length);
    }

    public String getHexValue() {
        return getValueHex();
    }

    public String getValueAsString() {
        return getValueHex();
    }

    /** The value bytes as characters in the platform charset. */
    public String getStringValue() {
        return new String(value);
    }

    /** The value as an unsigned big-endian number. */
    public int getIntValue() {
        int v = 0;
        for (byte b : value) {
            // Shifts in one byte at a time, e.g. 01 02 gives 258; with more than four bytes only
            // the last four remain, and a leading byte of 0x80 or more in four bytes gives a
            // negative int.
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }
}
