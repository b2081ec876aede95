/*
 * A static entry point for hex to bytes; all of the conversion happens in HexUtil.
 */
package app.codec;

import app.util.HexUtil;

/**
 * Hex text to bytes; hands on to {@link HexUtil}.
 */
public final class HexCodec {

    private HexCodec() {
    }

    public static byte[] fromHex(String hex) {
        return HexUtil.hexToBytes(hex);
    }
}
