// Stand-in for Minecraft 1.12.2's IRecipe (host stand-in, written from the mod's calls): a
// crafting-table recipe, kept in the recipe registry by its registry name.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.registries.IForgeRegistryEntry;

public interface IRecipe extends IForgeRegistryEntry<IRecipe> {
    /** matches */
    boolean func_77569_a(InventoryCrafting inv, World world);

    /** getCraftingResult */
    ItemStack func_77572_b(InventoryCrafting inv);

    /** getIngredients */
    default NonNullList<Ingredient> func_192400_c() {
        return NonNullList.func_191196_a();
    }

    /** getRemainingItems: what each slot keeps after a craft, its item's container item */
    default NonNullList<ItemStack> func_179532_b(InventoryCrafting inv) {
        NonNullList<ItemStack> remaining = NonNullList.func_191197_a(inv.func_70302_i_(), ItemStack.field_190927_a);
        for (int slot = 0; slot < remaining.size(); slot++) {
            ItemStack stack = inv.func_70301_a(slot);
            if (!stack.func_190926_b()) {
                remaining.set(slot, stack.func_77973_b().getContainerItem(stack));
            }
        }
        return remaining;
    }
}
