package util;

import app.util.HexUtil;

/**
 * The hex helpers under the name most EMV models import; each hands on to {@link HexUtil}. The
 * other model imports (common.ByteUtil, tlv.ByteUtil, tlv.HexConverter) are this class.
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
