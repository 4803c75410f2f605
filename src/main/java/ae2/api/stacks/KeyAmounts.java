/*
 * Wraps Math's exact operations and turns their ArithmeticException into an
 * AmountOverflowException that names the key and operands.
 */
package ae2.api.stacks;

import org.jetbrains.annotations.Nullable;

/**
 * Signed amount arithmetic that throws {@link AmountOverflowException} instead of wrapping. Amounts
 * may be negative (deltas); the key only names what overflowed and may be null.
 */
public final class KeyAmounts {
    private KeyAmounts() {
    }

    public static long add(@Nullable AEKey key, long a, long b) {
        try {
            // For example, Long.MAX_VALUE + 1 throws here instead of giving Long.MIN_VALUE.
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            throw new AmountOverflowException(key, "+", a, b);
        }
    }

    public static long subtract(@Nullable AEKey key, long a, long b) {
        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException e) {
            throw new AmountOverflowException(key, "-", a, b);
        }
    }

    public static long multiply(@Nullable AEKey key, long a, long b) {
        try {
            // Signs matter too: Long.MIN_VALUE * -1 overflows and throws.
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            throw new AmountOverflowException(key, "*", a, b);
        }
    }
}
