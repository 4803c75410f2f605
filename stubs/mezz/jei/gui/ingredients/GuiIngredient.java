// Stand-in for HEI's GuiIngredient (the recipe viewer's own part): one slot of a recipe layout,
// input or output, with the alternatives the recipe's category put in it.
package mezz.jei.gui.ingredients;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mezz.jei.api.gui.IGuiIngredient;

public class GuiIngredient<T> implements IGuiIngredient<T> {
    private final boolean input;
    private final List<T> ingredients = new ObjectArrayList<>();

    public GuiIngredient(boolean input) {
        this.input = input;
    }

    public void set(List<T> alternatives) {
        this.ingredients.clear();
        this.ingredients.addAll(alternatives);
    }

    @Override
    public boolean isInput() {
        return this.input;
    }

    @Override
    public List<T> getAllIngredients() {
        return this.ingredients;
    }
}
