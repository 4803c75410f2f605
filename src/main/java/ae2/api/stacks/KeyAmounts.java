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
        long r = a + b;
        // Overflow only when both operands share a sign that the result lacks.
        if (((a ^ r) & (b ^ r)) < 0) {
            throw new AmountOverflowException(key, "+", a, b);
        }
        return r;
    }

    public static long subtract(@Nullable AEKey key, long a, long b) {
        long r = a - b;
        if (((a ^ b) & (a ^ r)) < 0) {
            throw new AmountOverflowException(key, "-", a, b);
        }
        return r;
    }

    public static long multiply(@Nullable AEKey key, long a, long b) {
        long hi = Math.multiplyHigh(a, b);
        long r = a * b;
        // The product fits only if the high half is the sign extension of the low half.
        if (hi != (r >> 63)) {
            throw new AmountOverflowException(key, "*", a, b);
        }
        return r;
    }
}
