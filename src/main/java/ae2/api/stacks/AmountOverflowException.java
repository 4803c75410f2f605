/*
 * Puts the key, the operation and both operands of an overflowing amount calculation into the
 * message; KeyAmounts throws it.
 */
package ae2.api.stacks;

import org.jetbrains.annotations.Nullable;

/**
 * An amount of a key left the range of a long. It is an {@link ArithmeticException} so that
 * callers guarding plain overflow catch it too.
 */
public class AmountOverflowException extends ArithmeticException {
    public AmountOverflowException(@Nullable AEKey key, String operation, long a, long b) {
        // With no key, the message reads "Amount overflow: 5 + 7".
        super("Amount overflow" + (key != null ? " of " + key : "") + ": " + a + " " + operation + " " + b);
    }
}
