/*
 * Checks that a recipe-test block joined to a grid offers registered recipes as craftable patterns
 * on that grid's crafting service. It registers three recipes: a 2x1 shaped plate recipe, a 4x1
 * shaped beam recipe and a furnace recipe. It then places the block in the host's server world and
 * asks the crafting service what it can make. The plate must get a crafting pattern and the
 * smelted ingot a processing pattern yielding two, while the beam, too wide for a 3x3 grid, gets
 * nothing.
 */
package ae2.debug;

import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.core.definitions.AEBlocks;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;

import examplehost.ExampleHost;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The recipe-test block on a grid offers the registered recipes as patterns. */
class RecipeTestTileTest {
    @Test
    void offersAPatternForEachFittingCraftingRecipeAndEachFurnaceRecipe() {
        ExampleHost.start();
        var ore = item("recipetest_ore");
        var ingot = item("recipetest_ingot");
        var plate = item("recipetest_plate");
        var beam = item("recipetest_beam");
        // Both shaped recipes below use this one ingredient in every cell, so the plate needs two
        // ingots side by side and the beam needs four.
        var ingots = Ingredient.func_193369_a(new ItemStack(ingot));
        ForgeRegistries.RECIPES.register(new ShapedRecipes("", 2, 1, NonNullList.func_193580_a(Ingredient.field_193370_a,
                ingots, ingots), new ItemStack(plate)).setRegistryName("ae2test", "recipetest_plate"));
        // Four wide does not fit the 3x3 grid.
        ForgeRegistries.RECIPES.register(new ShapedRecipes("", 4, 1, NonNullList.func_193580_a(Ingredient.field_193370_a,
                ingots, ingots, ingots, ingots), new ItemStack(beam)).setRegistryName("ae2test", "recipetest_beam"));
        // One ore smelts to a stack of two ingots; the processing pattern's primary output must
        // carry that amount of 2, as checked below.
        FurnaceRecipes.func_77602_a().func_151394_a(new ItemStack(ore), new ItemStack(ingot, 2), 0.5f);

        var world = ExampleHost.SERVER_WORLD;
        var pos = new BlockPos(100, 64, 100);
        world.func_175656_a(pos, AEBlocks.RECIPE_TEST.block().func_176223_P());
        var tile = AEBlocks.RECIPE_TEST.block().getTileEntity(world, pos);
        // The tile's main node must already be on a grid at this point; the grid's crafting
        // service is where the patterns are looked up.
        var crafting = tile.getMainNode().getGrid().getCraftingService();

        var plates = crafting.getCraftingFor(AEItemKey.of(plate));
        assertEquals(1, plates.size());
        assertInstanceOf(AECraftingPattern.class, plates.iterator().next());
        var smelted = crafting.getCraftingFor(AEItemKey.of(ingot));
        assertEquals(1, smelted.size());
        var smelting = assertInstanceOf(AEProcessingPattern.class, smelted.iterator().next());
        assertEquals(new GenericStack(AEItemKey.of(ingot), 2), smelting.getPrimaryOutput());
        // The beam recipe is registered but gets no pattern at all, not even a processing one.
        assertTrue(crafting.getCraftingFor(AEItemKey.of(beam)).isEmpty());
        // The smelting pattern's definition is also recognised by the service as one of its own.
        assertTrue(crafting.isKnownPattern(smelting.getDefinition()));
        world.func_175698_g(pos);
    }
}
