// Stand-in for HEI's IRecipeCategory (the recipe viewer's API, written from the mod's calls).
package mezz.jei.api.recipe;

public interface IRecipeCategory {
    /** The category's id, such as "minecraft.crafting". */
    String getUid();
}
