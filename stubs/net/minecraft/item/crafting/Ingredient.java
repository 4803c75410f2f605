// Stand-in for Minecraft 1.12.2's Ingredient (host stand-in, written from the mod's calls): one
// recipe slot that accepts any of its stacks by item, where metadata 32767 accepts every damage
// value.
package net.minecraft.item.crafting;

import java.util.Arrays;

import com.google.common.base.Predicate;

import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY: the ingredient of an unused recipe slot; it accepts only the empty stack. */
    public static final Ingredient field_193370_a = new Ingredient() {
        @Override
        public boolean apply(@Nullable ItemStack stack) {
            return stack != null && stack.func_190926_b();
        }
    };

    private final ItemStack[] matchingStacks;

    protected Ingredient(ItemStack... stacks) {
        this.matchingStacks = stacks;
    }

    /** fromStacks: empty stacks are dropped, and no stack at all gives EMPTY. */
    public static Ingredient func_193369_a(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.func_190926_b()).toArray(ItemStack[]::new);
        return kept.length == 0 ? field_193370_a : new Ingredient(kept);
    }

    /** getMatchingStacks */
    public ItemStack[] func_193365_a() {
        return this.matchingStacks;
    }

    @Override
    public boolean apply(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        for (ItemStack candidate : this.matchingStacks) {
            if (candidate.func_77973_b() == stack.func_77973_b()) {
                int meta = candidate.func_77960_j();
                if (meta == 32767 || meta == stack.func_77960_j()) {
                    return true;
                }
            }
        }
        return false;
    }
}
