/*
 * A singleton around one SecureRandom that all callers share.
 */
package util;

import java.security.SecureRandom;

/**
 * Source of the unpredictable numbers sent to the kernel (tag 9F72).
 */
public final class RandomGenerator {
    private static final RandomGenerator INSTANCE = new RandomGenerator();
    private final SecureRandom random = new SecureRandom();

    private RandomGenerator() {
    }

    public static RandomGenerator getInstance() {
        return INSTANCE;
    }

    /** A non-negative random int. */
    public int nextNumber() {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE minus 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
