package tlv;

/**
 * Hex text to bytes under the name ProfileParameter imports: {@link util.ByteUtil}.
 */
public final class HexConverter extends util.ByteUtil {

    private HexConverter() {
    }
}
