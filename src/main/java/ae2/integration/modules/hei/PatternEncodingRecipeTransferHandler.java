/*
 * Merges recipe inputs into processing-pattern slots by key, adding up amounts so that each key
 * takes only one slot.
 */
package ae2.integration.modules.hei;

import ae2.api.client.PatternRecipeTransferSlot;
import ae2.api.stacks.GenericStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The rules pattern encoding shares for moving HEI recipes into processing patterns.
 */
public final class PatternEncodingRecipeTransferHandler {
    private PatternEncodingRecipeTransferHandler() {
    }

    /**
     * Adds a stack to the merged inputs: its amount joins the slot that already holds its key, or
     * it takes a new slot at the end. Nothing is added for no stack.
     */
    public static void addOrMerge(List<PatternRecipeTransferSlot> slots, @Nullable GenericStack stack) {
        if (stack == null)
            return;
        for (var slot : slots) {
            var held = slot.getStack();
            // Keys are compared with equals and the first matching slot takes the amount: 2 of a
            // key and then 3 of it give one slot of 5.
            if (held != null && held.what().equals(stack.what())) {
                slot.setStack(new GenericStack(held.what(), held.amount() + stack.amount()));
                return;
            }
        }
        // The new slot's index is the list size, so indices run 0, 1, 2 in order as long as slots
        // are only added here.
        slots.add(new PatternRecipeTransferSlot(slots.size(), stack));
    }
}
