/*
 * Static hex helpers inherited from util.ByteUtil, with toBytes as another name for hexToBytes.
 */
package tlv;

/**
 * The hex helpers of {@link util.ByteUtil} for the EMV models, plus toBytes.
 */
public final class ByteUtil extends util.ByteUtil {

    private ByteUtil() {
    }

    /** Hex text to bytes: "yyMMdd" gives the 3-byte BCD date. */
    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }
}
