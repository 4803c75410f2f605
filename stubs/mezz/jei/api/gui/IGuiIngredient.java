// Stand-in for HEI's IGuiIngredient (the recipe viewer's API, written from the mod's calls): one
// slot of a recipe layout with its alternatives.
package mezz.jei.api.gui;

import java.util.List;

public interface IGuiIngredient<T> {
    boolean isInput();

    /** The slot's alternatives, in the order the recipe gives them; empty for an empty slot. */
    List<T> getAllIngredients();
}
