// Stand-in for Minecraft 1.12.2's CraftingManager (host stand-in, written from the mod's calls):
// the crafting recipes by id. As with Forge, the recipes live in ForgeRegistries.RECIPES and
// REGISTRY is a view of them.
package net.minecraft.item.crafting;

import java.util.Iterator;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class CraftingManager {
    /** REGISTRY */
    public static final RegistryNamespaced<ResourceLocation, IRecipe> field_193380_a = new RegistryNamespaced<>() {
        @Nullable
        @Override
        public IRecipe func_82594_a(@Nullable ResourceLocation name) {
            return name == null ? null : ForgeRegistries.RECIPES.getValue(name);
        }

        @Override
        public Iterator<IRecipe> iterator() {
            return ForgeRegistries.RECIPES.iterator();
        }
    };

    /** findMatchingRecipe: the first registered recipe that the grid matches */
    @Nullable
    public static IRecipe func_192413_b(InventoryCrafting grid, World world) {
        for (IRecipe recipe : field_193380_a) {
            if (recipe.func_77569_a(grid, world)) {
                return recipe;
            }
        }
        return null;
    }
}
