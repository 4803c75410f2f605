/*
 * The entry point from item stacks to patterns and back. Decoding checks that the item is an
 * EncodedPatternItem and lets that item decode the key. An IllegalArgumentException is turned into
 * a debug log and a null result. Encoding hands straight to the crafting or processing pattern
 * class.
 */
package ae2.api.crafting;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.core.AELog;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.crafting.pattern.EncodedPatternItem;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes encoded pattern items.
 */
public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() instanceof EncodedPatternItem;
    }

    /**
     * Decodes an encoded pattern stack; null for anything else, and for a pattern whose encoding
     * is broken or whose recipe no longer matches.
     */
    @Nullable
    public static IPatternDetails decodePattern(ItemStack stack, World world) {
        // The stack form converts to a key and reuses the key overload, so both paths share one
        // type check and one catch.
        return isEncodedPattern(stack) ? decodePattern(AEItemKey.of(stack), world) : null;
    }

    @Nullable
    public static IPatternDetails decodePattern(@Nullable AEItemKey what, World world) {
        // The key becomes a one-item stack only to reach its item. The pattern-matching instanceof
        // binds that item for the decode call below.
        if (what == null || !(what.toStack(1).func_77973_b() instanceof EncodedPatternItem item)) {
            return null;
        }
        try {
            return item.decode(what, world);
        } catch (IllegalArgumentException e) {
            AELog.debug("Could not decode pattern %s: %s", what, e.getMessage());
            return null;
        }
    }

    /**
     * Encodes a crafting pattern for a recipe, the 9 slots of its grid (empty stacks for unused
     * slots) and the output the recipe makes from them.
     */
    public static ItemStack encodeCraftingPattern(IRecipe recipe, ItemStack[] in, ItemStack out,
            boolean allowSubstitutes, boolean allowFluidSubstitutes) {
        // Passes every argument through unchanged.
        return AECraftingPattern.encode(recipe, in, out, allowSubstitutes, allowFluidSubstitutes);
    }

    /**
     * Encodes a processing pattern. The slot lists may hold nulls for empty slots, but the first
     * output must be set; an empty category means none.
     */
    public static ItemStack encodeProcessingPattern(List<GenericStack> in, List<GenericStack> out, String category) {
        // Passes the lists and category through unchanged.
        return AEProcessingPattern.encode(in, out, category);
    }
}
