/*
 * Base for device bridge classes: it holds two contexts for subclasses and offers argument checks
 * that throw IllegalArgumentException. All minimum checks go through checkLong and all membership
 * checks through checkIn, so the messages stay uniform.
 */
package bridge;

import android.content.Context;

/**
 * 设备桥接基类, 提供上下文和参数检查.
 * Every check throws IllegalArgumentException naming the parameter.
 */
public class BaseBridge {

    /**
     * Protected and filled by subclasses; this class never assigns either context.
     */
    protected Context context;
    protected Context appContext;

    /** value must be at least min. */
    protected void checkArgument(int value, String name, int min) {
        // The int is widened to long, so the comparison cannot overflow.
        checkLong(value, name, min);
    }

    protected void checkMin(int value, String name, int min) {
        checkLong(value, name, min);
    }

    protected void checkInt(int value, String name, int min) {
        checkLong(value, name, min);
    }

    protected void checkLong(long value, String name, int min) {
        // A value equal to min passes: with min 0, the value 0 is accepted and -1 is not.
        if (value < min) {
            throw new IllegalArgumentException(name + " must be >= " + min + ", got " + value);
        }
    }

    protected void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /** value must be one of allowed. */
    protected void checkIn(int value, String name, int... allowed) {
        // An empty allowed list rejects every value.
        for (int a : allowed) {
            if (a == value) {
                return;
            }
        }
        throw new IllegalArgumentException(name + " is invalid: " + value);
    }

    protected void checkParameter(int value, String name, int[] allowed) {
        checkIn(value, name, allowed);
    }

    protected void checkEquals(int value, String name, int expected) {
        // The single expected value is passed as a one-element varargs array.
        checkIn(value, name, expected);
    }
}
