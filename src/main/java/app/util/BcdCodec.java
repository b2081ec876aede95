/*
 * Packing and unpacking both go through hex strings in HexUtil, with no nibble arithmetic of their
 * own.
 */
package app.util;

import java.nio.charset.StandardCharsets;

/**
 * Between ASCII hex digits and packed BCD bytes, by way of {@link HexUtil}.
 */
public final class BcdCodec {

    private BcdCodec() {
    }

    /** Packs nChars ASCII digits from off into bytes: "201231" gives 20 12 31. */
    public static byte[] convert(byte[] ascii, int off, int nChars, boolean flag) {
        // Decoded as US-ASCII, so nChars counts both characters and bytes.
        return HexUtil.hexToBytes(new String(ascii, off, nChars, StandardCharsets.US_ASCII));
    }

    /** {@link #convert} into out at outOff. */
    public static void pack(byte[] ascii, int off, int nChars, byte[] out, int outOff, boolean flag) {
        byte[] packed = convert(ascii, off, nChars, flag);
        // out needs room for packed.length bytes after outOff, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(packed, 0, out, outOff, packed.length);
    }

    public static String format(byte[] data, int len) {
        return HexUtil.toHex(data, 0, len);
    }

    /** The first nibbles hex digits of src from off, as ASCII: a 19-byte tag 57 gives 38. */
    public static byte[] expand(byte[] src, int off, int nibbles, boolean flag) {
        // Takes (nibbles + 1) / 2 bytes and cuts the hex to nibbles characters: 3 nibbles of 12 34
        // give "123".
        return HexUtil.toHex(src, off, (nibbles + 1) / 2).substring(0, nibbles).getBytes(StandardCharsets.US_ASCII);
    }

    /** {@link #expand} into dst at dstOff. */
    public static void expandInto(byte[] src, int srcOff, byte[] dst, int dstOff, int nibbles, boolean flag) {
        // Copies exactly nibbles bytes, so dst needs that much room after dstOff.
        System.arraycopy(expand(src, srcOff, nibbles, flag), 0, dst, dstOff, nibbles);
    }
}
