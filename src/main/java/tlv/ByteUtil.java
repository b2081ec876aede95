package tlv;

/**
 * The hex helpers under the name some EMV models import: {@link util.ByteUtil}, plus toBytes.
 */
public final class ByteUtil extends util.ByteUtil {

    private ByteUtil() {
    }

    /** Hex text to bytes: "yyMMdd" gives the 3-byte BCD date. */
    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }
}
