/*
 * toHex converts a whole, non-null array and fromHex decodes hex text; both call the matching
 * app.util.HexUtil method.
 */
package tlv;

/**
 * The hex helpers of the CAPK models; each hands on to {@link app.util.HexUtil}.
 */
public final class HexUtil {

    private HexUtil() {
    }

    public static String toHex(byte[] data) {
        return app.util.HexUtil.toHex(data, 0, data.length);
    }

    public static byte[] fromHex(String hex) {
        return app.util.HexUtil.hexToBytes(hex);
    }
}
