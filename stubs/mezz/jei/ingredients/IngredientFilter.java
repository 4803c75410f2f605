// Stand-in for HEI's IngredientFilter (the recipe viewer's own part): the search text typed into
// the ingredient list's field.
package mezz.jei.ingredients;

import mezz.jei.api.IIngredientFilter;

public class IngredientFilter implements IIngredientFilter {
    private String filterText = "";

    @Override
    public String getFilterText() {
        return this.filterText;
    }

    @Override
    public void setFilterText(String filterText) {
        // This stub only stores the text, unlike HEI, where setting it also refilters the
        // ingredients the list shows.
        this.filterText = filterText;
    }
}
