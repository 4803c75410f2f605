/*
 * Rewrites pattern items for the pattern modifier in three steps: decode the stack, transform its
 * slot lists with map and an operator, then encode it again. Processing patterns are rebuilt
 * through PatternDetailsHelper.encodeProcessingPattern and keep their category. Crafting patterns
 * go through the crafting starmap encoder, which checks the recipe again. withCount copies the
 * original stack count onto each rebuilt pattern, while an empty result is passed back as it is.
 */
package ae2.helpers.patternmodifier;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.parts.encoding.ProcessingPatternAmountHelper;
import ae2.starmap.BuiltinStarmapEncoder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * Rewrites encoded patterns for the pattern modifier. Each operation returns the rewritten pattern
 * with the count of the one it was given; a pattern the operation does not apply to comes back
 * unchanged, and one it would break (an overflowing amount, a recipe that no longer matches, a
 * processing pattern left without its first output) comes back empty.
 */
public final class PatternModifierLogic {
    private PatternModifierLogic() {
    }

    /**
     * Multiplies or divides every amount of a processing pattern by the factor. A division is done
     * only when every amount divides evenly, so the ratios of the pattern never change. Crafting
     * patterns take one item per slot and stay as they are.
     */
    public static ItemStack modifyAmounts(ItemStack pattern, World world, long factor, boolean divide) {
        // A factor of zero or less gives an empty stack before anything is decoded.
        if (factor <= 0) {
            return ItemStack.field_190927_a;
        }
        // Anything not decoded as a processing pattern, including a crafting pattern, comes back
        // as a copy.
        if (!(PatternDetailsHelper.decodePattern(pattern, world) instanceof AEProcessingPattern processing)) {
            return pattern.func_77946_l();
        }
        var operation = new ProcessingPatternAmountHelper.Operation(factor, divide);
        // The sparse lists are used so that empty slots stay in place in the rewritten pattern.
        var inputs = processing.getSparseInputs();
        var outputs = processing.getSparseOutputs();
        // Both lists are checked before any slot changes, so the pattern is either rewritten as a
        // whole or not at all.
        if (!ProcessingPatternAmountHelper.canApply(inputs, operation)
                || !ProcessingPatternAmountHelper.canApply(outputs, operation)) {
            // An uneven division leaves the pattern as it is; an overflowing product would break it.
            return divide ? pattern.func_77946_l() : ItemStack.field_190927_a;
        }
        // Example: multiplying inputs [2 A, null] and output [3 B] by 4 gives [8 A, null] and [12
        // B]; map never passes a null slot to the operator.
        UnaryOperator<GenericStack> scale = slot -> ProcessingPatternAmountHelper.apply(slot, operation);
        return encodeProcessing(processing, map(inputs, scale), map(outputs, scale), pattern);
    }

    /**
     * Replaces the source item by the replacement in every slot of the pattern. With matchAmount
     * only slots holding exactly the source's amount change, and they take the replacement's
     * amount; otherwise each slot keeps its amount. An empty replacement clears the slots. A
     * crafting pattern is encoded again for the recipe its new grid makes.
     */
    public static ItemStack replace(ItemStack pattern, World world, ItemStack source, ItemStack replacement,
            boolean matchAmount) {
        // A source that yields no item key gives an empty result.
        var from = AEItemKey.of(source);
        if (from == null) {
            return ItemStack.field_190927_a;
        }
        // to is null when the replacement yields no key; swap then clears every matching slot.
        var to = AEItemKey.of(replacement);
        // Slots of another key pass through unchanged, and with matchAmount so do slots of the
        // source key with a different amount. Example: source 4 A, replacement 2 B, matchAmount
        // set: a 4 A slot becomes 2 B and a 3 A slot stays. Without matchAmount the 3 A slot
        // becomes 3 B.
        UnaryOperator<GenericStack> swap = slot -> !slot.what().equals(from)
                || matchAmount && slot.amount() != source.func_190916_E() ? slot
                : to == null ? null
                : new GenericStack(to, matchAmount ? replacement.func_190916_E() : slot.amount());
        var details = PatternDetailsHelper.decodePattern(pattern, world);
        if (details instanceof AEProcessingPattern processing) {
            // Clearing slots can leave no input or no first output; encodeProcessing turns either
            // case into an empty stack.
            return encodeProcessing(processing, map(processing.getSparseInputs(), swap),
                    map(processing.getSparseOutputs(), swap), pattern);
        }
        if (details instanceof AECraftingPattern crafting) {
            // The substitution flags are carried over unchanged; only the grid changes.
            return encodeCrafting(crafting, map(crafting.getSparseInputs(), swap), crafting.canSubstitute(),
                    crafting.canSubstituteFluids(), world, pattern);
        }
        return pattern.func_77946_l();
    }

    /** Turns item or fluid substitution of a crafting pattern on or off; processing patterns have neither. */
    public static ItemStack setCraftingProperty(ItemStack pattern, World world, CraftingProperty property,
            boolean enabled) {
        if (!(PatternDetailsHelper.decodePattern(pattern, world) instanceof AECraftingPattern crafting)) {
            return pattern.func_77946_l();
        }
        // Only the chosen flag takes the new value; the other keeps the pattern's current setting.
        boolean substitute = property == CraftingProperty.SUBSTITUTE ? enabled : crafting.canSubstitute();
        boolean fluids = property == CraftingProperty.FLUID_SUBSTITUTE ? enabled : crafting.canSubstituteFluids();
        return encodeCrafting(crafting, crafting.getSparseInputs(), substitute, fluids, world, pattern);
    }

    /**
     * Builds a new list of the same length so slot positions are kept. Nulls are copied without
     * calling the operator, and an operator that returns null empties that slot.
     */
    private static List<GenericStack> map(List<GenericStack> slots, UnaryOperator<GenericStack> operator) {
        var result = new ObjectArrayList<GenericStack>(slots.size());
        for (var slot : slots) {
            result.add(slot == null ? null : operator.apply(slot));
        }
        return result;
    }

    private static ItemStack encodeProcessing(AEProcessingPattern original, List<GenericStack> inputs,
            List<GenericStack> outputs, ItemStack pattern) {
        // These are the same checks AEProcessingPattern.encode makes, done here so that a pattern
        // it would refuse comes back empty instead of throwing.
        if (inputs.stream().allMatch(Objects::isNull) || outputs.isEmpty() || outputs.getFirst() == null) {
            return ItemStack.field_190927_a;
        }
        var category = original.getRecipeTypeUid();
        // A null category is passed on as the empty string, which the encoder leaves out of the
        // tag.
        return withCount(PatternDetailsHelper.encodeProcessingPattern(inputs, outputs,
                category == null ? "" : category), pattern);
    }

    /**
     * Encodes the crafting grid as the starmap's crafting encoder does: it keeps the pattern's
     * recipe while that still matches the grid, otherwise looks the grid up, and refuses a slot
     * that does not hold exactly one item.
     */
    private static ItemStack encodeCrafting(AECraftingPattern original, List<GenericStack> slots, boolean substitute,
            boolean fluids, World world, ItemStack pattern) {
        var encoder = new BuiltinStarmapEncoder(StarmapEncoders.CRAFTING);
        // The form opened from the existing pattern supplies the type, outputs and options; only
        // the slots and the two flags set below are replaced.
        var form = encoder.open(original);
        var options = form.options();
        options.func_74757_a("substitute", substitute);
        options.func_74757_a("fluids", fluids);
        var encoded = encoder.encode(world, new StarmapPatternForm(form.type(), slots, form.outputs(), options));
        // An empty result means the encoder refused the grid, and it is returned without a count.
        return encoded.func_190926_b() ? encoded : withCount(encoded, pattern);
    }

    private static ItemStack withCount(ItemStack encoded, ItemStack pattern) {
        // Keeps the stack size of the pattern being modified, so modifying a stack of patterns
        // yields the same number of patterns.
        encoded.func_190920_e(pattern.func_190916_E());
        return encoded;
    }

    /** The flags of a crafting pattern the modifier can switch. */
    public enum CraftingProperty {
        SUBSTITUTE,
        FLUID_SUBSTITUTE
    }
}
