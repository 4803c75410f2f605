// Stand-in for Minecraft 1.12.2's FurnaceRecipes (host stand-in, written from the mod's calls):
// the one table of smelting recipes, input stack to result stack, as the host filled it.
package net.minecraft.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

public class FurnaceRecipes {
    /**
     * The table starts empty; Minecraft's instance starts with the vanilla smelting recipes.
     */
    private static final FurnaceRecipes SMELTING_BASE = new FurnaceRecipes();

    private final Map<ItemStack, ItemStack> smeltingList = new LinkedHashMap<>();

    /** instance */
    public static FurnaceRecipes func_77602_a() {
        return SMELTING_BASE;
    }

    /** addSmeltingRecipe (the experience is not kept: nothing reads it) */
    public void func_151394_a(ItemStack input, ItemStack stack, float experience) {
        this.smeltingList.put(input, stack);
    }

    /** getSmeltingList */
    public Map<ItemStack, ItemStack> func_77599_b() {
        return this.smeltingList;
    }
}
