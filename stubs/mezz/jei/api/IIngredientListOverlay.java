// Stand-in for HEI's IIngredientListOverlay (the recipe viewer's API, written from the mod's
// calls): the ingredient list beside the open screen.
package mezz.jei.api;

public interface IIngredientListOverlay {
    /** True while the list's search field takes the keys. */
    boolean hasKeyboardFocus();
}
