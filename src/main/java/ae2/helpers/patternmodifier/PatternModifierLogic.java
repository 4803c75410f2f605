package ae2.helpers.patternmodifier;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.world.World;

/**
 * Rewrites encoded patterns for the pattern modifier. Each method returns the rewritten pattern,
 * or an empty stack when the pattern cannot take the change.
 */
public final class PatternModifierLogic {
    private PatternModifierLogic() {
    }

    public enum CraftingProperty {
        SUBSTITUTE,
        FLUID_SUBSTITUTE
    }

    /**
     * Multiplies or divides every amount of a processing pattern. Division needs every amount to
     * divide evenly, and a product that overflows refuses the change.
     */
    public static ItemStack modifyAmounts(ItemStack pattern, World world, long factor, boolean divide) {
        if (factor <= 0 || !(PatternDetailsHelper.decodePattern(pattern, world) instanceof AEProcessingPattern processing)) {
            return ItemStack.field_190927_a;
        }
        UnaryOperator<GenericStack> scale = stack -> {
            if (divide) {
                return stack.amount() % factor == 0 ? new GenericStack(stack.what(), stack.amount() / factor) : null;
            }
            try {
                return new GenericStack(stack.what(), Math.multiplyExact(stack.amount(), factor));
            } catch (ArithmeticException overflow) {
                return null;
            }
        };
        var inputs = rewrite(processing.getSparseInputs(), scale);
        var outputs = rewrite(processing.getSparseOutputs(), scale);
        if (inputs == null || outputs == null) {
            return ItemStack.field_190927_a;
        }
        return AEProcessingPattern.encode(inputs, outputs, processing.getRecipeTypeUid());
    }

    /**
     * Replaces every slot holding the source's item by the replacement: with matchAmount only slots
     * of the source's amount, keeping the slot's amount otherwise. Crafting patterns must still
     * make their output from the new grid.
     */
    public static ItemStack replace(ItemStack pattern, World world, ItemStack source, ItemStack replacement,
                                    boolean matchAmount) {
        var from = AEItemKey.of(source);
        var to = AEItemKey.of(replacement);
        if (from == null || to == null) {
            return ItemStack.field_190927_a;
        }
        UnaryOperator<GenericStack> swap = stack -> from.equals(stack.what())
                && (!matchAmount || stack.amount() == source.func_190916_E())
                ? new GenericStack(to, matchAmount ? replacement.func_190916_E() : stack.amount()) : stack;
        var details = PatternDetailsHelper.decodePattern(pattern, world);
        try {
            if (details instanceof AEProcessingPattern processing) {
                return AEProcessingPattern.encode(rewrite(processing.getSparseInputs(), swap),
                        rewrite(processing.getSparseOutputs(), swap), processing.getRecipeTypeUid());
            }
            if (details instanceof AECraftingPattern crafting) {
                var grid = craftingGrid(rewrite(crafting.getSparseInputs(), swap));
                var result = encodeCrafting(crafting, grid, crafting.canSubstitute(), crafting.canSubstituteFluids());
                // The recipe must still make the same output, or the edit is refused.
                return PatternDetailsHelper.decodePattern(result, world) == null ? ItemStack.field_190927_a : result;
            }
        } catch (IllegalArgumentException invalid) {
            return ItemStack.field_190927_a;
        }
        return ItemStack.field_190927_a;
    }

    /** Turns a crafting pattern's substitution flag on or off. */
    public static ItemStack setCraftingProperty(ItemStack pattern, World world, CraftingProperty property,
                                                boolean enabled) {
        if (!(PatternDetailsHelper.decodePattern(pattern, world) instanceof AECraftingPattern crafting)) {
            return ItemStack.field_190927_a;
        }
        boolean substitute = property == CraftingProperty.SUBSTITUTE ? enabled : crafting.canSubstitute();
        boolean fluids = property == CraftingProperty.FLUID_SUBSTITUTE ? enabled : crafting.canSubstituteFluids();
        try {
            return encodeCrafting(crafting, craftingGrid(crafting.getSparseInputs()), substitute, fluids);
        } catch (IllegalArgumentException invalid) {
            return ItemStack.field_190927_a;
        }
    }

    private static ItemStack encodeCrafting(AECraftingPattern crafting, ItemStack[] grid, boolean substitute,
                                            boolean fluids) {
        var recipe = CraftingManager.field_193380_a.func_82594_a(crafting.getRecipeId());
        if (recipe == null) {
            return ItemStack.field_190927_a;
        }
        return AECraftingPattern.encode(recipe, grid, GenericStack.wrapInItemStack(crafting.getPrimaryOutput()),
                substitute, fluids);
    }

    private static ItemStack[] craftingGrid(List<GenericStack> slots) {
        var grid = new ItemStack[slots.size()];
        for (int i = 0; i < grid.length; i++) {
            var slot = slots.get(i);
            grid[i] = slot == null ? ItemStack.field_190927_a : GenericStack.wrapInItemStack(new GenericStack(slot.what(), 1));
        }
        return grid;
    }

    /** The slots rewritten one by one (empty slots stay empty); null when one refuses. */
    private static List<GenericStack> rewrite(List<GenericStack> slots, UnaryOperator<GenericStack> change) {
        var result = new ObjectArrayList<GenericStack>(slots.size());
        for (var slot : slots) {
            if (slot == null) {
                result.add(null);
                continue;
            }
            var changed = change.apply(slot);
            if (changed == null) {
                return null;
            }
            result.add(changed);
        }
        return result;
    }
}
