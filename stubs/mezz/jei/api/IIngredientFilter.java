// Stand-in for HEI's IIngredientFilter (the recipe viewer's API, written from the mod's calls): the
// search text of the ingredient list.
package mezz.jei.api;

public interface IIngredientFilter {
    String getFilterText();

    void setFilterText(String filterText);
}
