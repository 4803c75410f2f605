// Stand-in for HEI's IRecipeWrapper (the recipe viewer's API, written from the mod's calls): a
// recipe as a category shows it.
package mezz.jei.api.recipe.wrapper;

public interface IRecipeWrapper {
}
