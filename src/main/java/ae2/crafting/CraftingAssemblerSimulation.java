/*
 * Picks, per input slot of one assembler pattern, the stack a craft would take from a given stock
 * view. select walks the slots in order and keeps a running consumed counter. Each slot sees only
 * what the view holds minus what earlier slots claimed. The candidate list (encoded options, then
 * substitutes) comes from candidates, and a missing slot either fails the whole choice or falls
 * back to its encoded option. hasFixedResultWithoutRemainders tells callers when every craft would
 * choose the same, so the choice need not be redone.
 */
package ae2.crafting;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.inv.ICraftingInventory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses the crafting-grid ingredients of one assembler craft from a stock: per slot, the first
 * accepted stack that the stock (less what earlier slots took) covers, trying the encoded options
 * and then, if the pattern substitutes, held keys of the same primary key that the slot accepts.
 */
final class CraftingAssemblerSimulation {
    /**
     * Read by CraftingAssemblerBatch to add the pattern's outputs.
     */
    final IAssemblerPattern pattern;
    @Nullable
    private final World level;

    CraftingAssemblerSimulation(IAssemblerPattern pattern, @Nullable World level) {
        this.pattern = pattern;
        this.level = level;
    }

    /**
     * One chosen grid: per input slot the stacks it takes (slot order), what the craft consumes
     * in total and the containers it hands back.
     */
    record Result(List<List<GenericStack>> inputs, KeyCounter consumed, KeyCounter returned) {
    }

    /**
     * True when every craft takes the same stacks and leaves nothing behind: no substitution, one
     * option per slot, and no slot returning a container.
     */
    boolean hasFixedResultWithoutRemainders() {
        // Either kind of substitution may change the pick from craft to craft, so the result is
        // not fixed.
        if (this.pattern.canSubstitute() || this.pattern.canSubstituteFluids()) {
            return false;
        }
        for (var input : this.pattern.getInputs()) {
            var options = input.possibleInputs();
            if (options.length > 1) {
                return false;
            }
            // A slot with no options counts as fixed. A slot whose only option leaves a container
            // does not.
            if (options.length == 1 && input.getRemainingKey(options[0].what()) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when some slot cannot be filled, unless allowShort: then such a slot takes its
     * encoded option anyway, so the caller can measure the shortage.
     */
    @Nullable
    Result select(ICraftingInventory view, boolean allowShort) {
        var inputs = this.pattern.getInputs();
        var chosen = new ObjectArrayList<List<GenericStack>>(inputs.length);
        var consumed = KeyCounter.checked();
        var returned = KeyCounter.checked();
        for (var input : inputs) {
            var options = input.possibleInputs();
            // A slot with no options takes nothing. It gets an empty list so the result keeps one
            // entry per slot, in slot order.
            if (options.length == 0) {
                chosen.add(List.of());
                continue;
            }
            var multiplier = input.getMultiplier();
            GenericStack pick = null;
            for (var candidate : this.candidates(input, view)) {
                var amount = KeyAmounts.multiply(candidate.what(), candidate.amount(), multiplier);
                // Subtracting what earlier slots chose makes slots share the stock. With 3 of a
                // key held, a first slot taking 2 leaves 1 for the next, so a second slot needing
                // 2 moves on to its next candidate.
                var free = view.extract(candidate.what(), Long.MAX_VALUE, Actionable.SIMULATE)
                        - consumed.get(candidate.what());
                if (free >= amount) {
                    pick = new GenericStack(candidate.what(), amount);
                    break;
                }
            }
            if (pick == null) {
                if (!allowShort) {
                    // One uncovered slot makes the whole grid unchoosable when shortages are not
                    // allowed.
                    return null;
                }
                // The fallback is the first encoded option at full amount, even though the stock
                // cannot cover it, so the shortage shows in consumed.
                pick = new GenericStack(options[0].what(),
                        KeyAmounts.multiply(options[0].what(), options[0].amount(), multiplier));
            }
            consumed.add(pick.what(), pick.amount());
            var container = input.getRemainingKey(pick.what());
            if (container != null) {
                // One container comes back per template taken, so the slot's multiplier is the
                // count.
                returned.add(container, multiplier);
            }
            chosen.add(List.of(pick));
        }
        return new Result(chosen, consumed, returned);
    }

    private List<GenericStack> candidates(IPatternDetails.IInput input, ICraftingInventory view) {
        var options = input.possibleInputs();
        // The encoded options come first, in their order, so they win over any substitute the
        // stock also covers.
        var result = new ObjectArrayList<GenericStack>(options);
        if (this.pattern.canSubstitute() || this.pattern.canSubstituteFluids()) {
            for (var option : options) {
                for (AEKey key : view.findFuzzyTemplates(option.what())) {
                    // A substitute keeps the option's amount per template.
                    var substitute = new GenericStack(key, option.amount());
                    // Skips the option's own key, keys already listed at this amount, and keys the
                    // input rejects for this level.
                    if (!key.equals(option.what()) && !result.contains(substitute) && input.isValid(key, this.level)) {
                        result.add(substitute);
                    }
                }
            }
        }
        return result;
    }
}
