/*
 * Static hex conversion base for the EMV helper classes; the protected constructor lets subclasses
 * extend it while other packages can't create it directly.
 */
package util;

import app.util.HexUtil;

/**
 * Hex helpers of the EMV models; each hands on to {@link HexUtil}. common.ByteUtil, tlv.ByteUtil
 * and tlv.HexConverter extend it.
 */
public class ByteUtil {

    protected ByteUtil() {
    }

    public static byte[] hexToBytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }

    public static String bytesToHex(byte[] data, int off, int len) {
        return HexUtil.toHex(data, off, len);
    }
}
