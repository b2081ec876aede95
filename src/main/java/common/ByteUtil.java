/*
 * Makes util.ByteUtil's static helpers available under the common package; the private constructor
 * prevents instances.
 */
package common;

/**
 * The hex helpers of {@link util.ByteUtil}.
 */
public final class ByteUtil extends util.ByteUtil {

    private ByteUtil() {
    }
}
