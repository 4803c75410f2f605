// Stand-in for HEI's ICraftingRecipeWrapper (the recipe viewer's API, written from the mod's
// calls): a crafting table recipe, with the id of the recipe it shows when known.
package mezz.jei.api.recipe.wrapper;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface ICraftingRecipeWrapper extends IRecipeWrapper {
    @Nullable
    default ResourceLocation getRegistryName() {
        return null;
    }
}
