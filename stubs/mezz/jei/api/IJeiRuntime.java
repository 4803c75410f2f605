// Stand-in for HEI's IJeiRuntime (the recipe viewer's API, written from the mod's calls): the
// running viewer's overlays and its ingredient filter.
package mezz.jei.api;

public interface IJeiRuntime {
    IIngredientListOverlay getIngredientListOverlay();

    IBookmarkOverlay getBookmarkOverlay();

    IIngredientFilter getIngredientFilter();
}
