/*
 * Declares nothing of its own: its static hex helpers all come from util.ByteUtil.
 */
package tlv;

/**
 * Hex text to bytes for ProfileParameter: the helpers of {@link util.ByteUtil}.
 */
public final class HexConverter extends util.ByteUtil {

    private HexConverter() {
    }
}
