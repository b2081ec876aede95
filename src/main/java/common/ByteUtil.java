package common;

/**
 * The hex helpers under the name the RuPay and terminal models import: {@link util.ByteUtil}.
 */
public final class ByteUtil extends util.ByteUtil {

    private ByteUtil() {
    }
}
