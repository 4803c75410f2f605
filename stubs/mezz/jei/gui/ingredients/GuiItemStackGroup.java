// Stand-in for HEI's GuiItemStackGroup (the recipe viewer's own part): the item slots of a recipe
// layout, which a category declares (init) and fills (set) by slot index.
package mezz.jei.gui.ingredients;

import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import mezz.jei.api.gui.IGuiItemStackGroup;

import net.minecraft.item.ItemStack;

public class GuiItemStackGroup implements IGuiItemStackGroup {
    private final Map<Integer, GuiIngredient<ItemStack>> guiIngredients = new Int2ObjectLinkedOpenHashMap<>();

    public void init(int slotIndex, boolean input) {
        this.guiIngredients.put(slotIndex, new GuiIngredient<>(input));
    }

    public void set(int slotIndex, List<ItemStack> alternatives) {
        this.guiIngredients.get(slotIndex).set(alternatives);
    }

    @Override
    public Map<Integer, GuiIngredient<ItemStack>> getGuiIngredients() {
        return this.guiIngredients;
    }
}
