/*
 * Checks and performs whole-factor scaling of a pattern's stacks. A caller runs canApply over the
 * whole list first and only then calls apply on each stack, because apply does no check of its
 * own. Without that order a division would silently truncate and a multiplication could overflow.
 */
package ae2.parts.encoding;

import ae2.api.stacks.GenericStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Scales every amount of a processing pattern by a whole factor. A pattern is only scaled when
 * every slot can take it, so the ratio between inputs and outputs stays exact.
 */
public final class ProcessingPatternAmountHelper {
    private ProcessingPatternAmountHelper() {
    }

    /**
     * Multiply or divide by a factor of at least 2.
     */
    public record Operation(long factor, boolean divide) {
        public static Operation multiply(long factor) {
            return new Operation(factor, false);
        }

        public static Operation divide(long factor) {
            return new Operation(factor, true);
        }
    }

    /**
     * Division needs every amount to be a multiple of the factor, multiplication needs it not to
     * overflow. Empty slots (nulls) are ignored.
     */
    public static boolean canApply(List<GenericStack> stacks, Operation operation) {
        for (var stack : stacks) {
            if (stack == null) {
                continue;
            }
            // Example with factor 3: amounts 6 and 9 divide to 2 and 3, but an amount of 10 leaves
            // remainder 1 and rejects the whole list. For multiplication the bound is
            // Long.MAX_VALUE / factor, rounded down, so any amount at or below it multiplies
            // without passing Long.MAX_VALUE.
            if (operation.divide()
                    ? stack.amount() % operation.factor() != 0
                    : stack.amount() > Long.MAX_VALUE / operation.factor()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static GenericStack apply(@Nullable GenericStack stack, Operation operation) {
        if (stack == null) {
            return null;
        }
        // Integer division drops any remainder, so the result is exact only after canApply
        // accepted the list. The key stays the same and only the amount changes.
        var amount = operation.divide() ? stack.amount() / operation.factor() : stack.amount() * operation.factor();
        return new GenericStack(stack.what(), amount);
    }
}
