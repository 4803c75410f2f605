// Stand-in for HEI's IGuiItemStackGroup (the recipe viewer's API, written from the mod's calls): a
// recipe layout's item slots by slot index.
package mezz.jei.api.gui;

import java.util.Map;

import net.minecraft.item.ItemStack;

public interface IGuiItemStackGroup {
    Map<Integer, ? extends IGuiIngredient<ItemStack>> getGuiIngredients();
}
