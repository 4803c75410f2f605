/*
 * Builds a grid crafting provider that advertises one crafting pattern per registry recipe it can
 * encode and one processing pattern per furnace entry, but refuses every push, so the patterns can
 * be listed and planned against without any job running. The constructor registers the tile as the
 * node's ICraftingProvider service. onReady fills the shared patterns list once through
 * generatePatterns and then asks the grid to re-read it. generatePatterns walks
 * ForgeRegistries.RECIPES through craftingPattern, which lays each recipe's ingredients out in a
 * 3x3 grid of representative stacks, and then walks the furnace map, counting what it adds and
 * skips.
 */
package ae2.debug;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.crafting.ICraftingProvider;
import ae2.api.orientation.BlockOrientation;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.container.ContainerConstants;
import ae2.core.AELog;
import ae2.core.definitions.AEBlocks;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.tile.grid.AENetworkedTile;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A debug grid provider that exposes patterns for the registered crafting and furnace recipes.
 */
public final class TileRecipeTest extends AENetworkedTile implements ICraftingProvider {
    /**
     * Filled by generatePatterns and returned as-is by getAvailablePatterns. onReady rebuilds it
     * only while it is empty, so a later onReady keeps the existing entries instead of appending
     * duplicates.
     */
    private final ObjectArrayList<IPatternDetails> patterns = new ObjectArrayList<>();

    public TileRecipeTest() {
        getMainNode().addService(ICraftingProvider.class, this);
    }

    /**
     * Tries the ingredient's candidate stacks in order and returns the first representative that
     * is not func_190926_b and that ingredient.apply still accepts after its count and damage were
     * adjusted. Returns field_190927_a when no candidate passes, which craftingPattern treats as
     * unencodable.
     */
    private static ItemStack representative(final Ingredient ingredient) {
        for (final ItemStack candidate : ingredient.func_193365_a()) {
            final ItemStack input = representative(candidate);
            if (!input.func_190926_b() && ingredient.apply(input)) {
                return input;
            }
        }
        return ItemStack.field_190927_a;
    }

    /**
     * The result is set to a count of one, so a pattern input always asks for a single item
     * whatever count the source stack had.
     */
    private static ItemStack representative(final ItemStack stack) {
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        final ItemStack result = stack.func_77946_l();
        result.func_190920_e(1);
        // Wildcard damage value
        if (result.func_77960_j() == 32767) {
            result.func_77964_b(0);
        }
        return result;
    }

    @Override
    public ItemStack getItemFromTile() {
        return AEBlocks.RECIPE_TEST.stack();
    }

    @Override
    public EnumSet<EnumFacing> getGridConnectableSides(final BlockOrientation orientation) {
        return EnumSet.allOf(EnumFacing.class);
    }

    @Override
    public void onReady() {
        super.onReady();
        // Nothing is built or announced when field_145850_b is null or its field_72995_K flag is
        // set; only super.onReady runs then.
        if (this.field_145850_b == null || this.field_145850_b.field_72995_K) {
            return;
        }

        if (this.patterns.isEmpty()) {
            this.generatePatterns();
        }
        // Runs even when the patterns were already present, so the grid re-reads
        // getAvailablePatterns each time the node becomes ready.
        ICraftingProvider.requestUpdate(this.getMainNode());
    }

    @Override
    public List<? extends IPatternDetails> getAvailablePatterns() {
        return this.patterns;
    }

    @Override
    public boolean pushPattern(final IPatternDetails pattern, final KeyCounter[] inputHolder, final int multiplier) {
        // Always refuses, so no inputs are ever handed to this provider; its patterns exist only
        // to be listed.
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Each recipe is tallied as crafting, smelting or skipped, and the totals are logged at the
     * end. A RuntimeException from one crafting recipe is caught and logged, so a single bad
     * recipe does not stop the scan.
     */
    private void generatePatterns() {
        int crafting = 0;
        int smelting = 0;
        int skipped = 0;
        for (final IRecipe recipe : ForgeRegistries.RECIPES) {
            try {
                final IPatternDetails pattern = this.craftingPattern(recipe);
                if (pattern == null) {
                    skipped++;
                } else {
                    this.patterns.add(pattern);
                    crafting++;
                }
            } catch (final RuntimeException exception) {
                skipped++;
                AELog.warn(exception, "Recipe tester could not encode crafting recipe %s", recipe.getRegistryName());
            }
        }

        // Each furnace entry becomes a processing pattern from one representative input to the
        // full output count, tagged "minecraft.smelting". An entry with an unusable input or an
        // empty output is counted as skipped.
        for (final Map.Entry<ItemStack, ItemStack> recipe : FurnaceRecipes.func_77602_a().func_77599_b().entrySet()) {
            final ItemStack input = representative(recipe.getKey());
            final ItemStack output = recipe.getValue();
            if (input.func_190926_b() || output.func_190926_b()) {
                skipped++;
                continue;
            }
            final ItemStack encoded = PatternDetailsHelper.encodeProcessingPattern(
                    List.of(new GenericStack(AEItemKey.of(input), 1)),
                    List.of(new GenericStack(AEItemKey.of(output), output.func_190916_E())),
                    "minecraft.smelting");
            this.patterns.add(new AEProcessingPattern(AEItemKey.of(encoded)));
            smelting++;
        }

        AELog.info("Recipe tester generated crafting=%d smelting=%d skipped=%d", crafting, smelting, skipped);
    }

    @Nullable
    private IPatternDetails craftingPattern(final IRecipe recipe) {
        final NonNullList<Ingredient> ingredients = recipe.func_192400_c();
        if (ingredients.isEmpty() || ingredients.size() > 9 || recipe.getRegistryName() == null) {
            return null;
        }

        // Recipes that are not IShapedRecipe are laid out as if three wide, so their ingredients
        // fill the grid row by row.
        final int width = recipe instanceof IShapedRecipe shaped ? shaped.getRecipeWidth() : 3;
        if (width < 1 || width > 3 || (recipe instanceof IShapedRecipe shaped && shaped.getRecipeHeight() > 3)) {
            return null;
        }

        final ItemStack[] inputs = new ItemStack[9];
        Arrays.fill(inputs, ItemStack.field_190927_a);
        final InventoryCrafting grid = new InventoryCrafting(ContainerConstants.EMPTY_CONTAINER, 3, 3);

        for (int i = 0; i < ingredients.size(); i++) {
            final Ingredient ingredient = ingredients.get(i);
            // Entries equal to Ingredient.field_193370_a are passed over, so that slot stays empty
            // in both inputs and the grid instead of failing the recipe.
            if (ingredient == Ingredient.field_193370_a) {
                continue;
            }

            final ItemStack input = representative(ingredient);
            if (input.func_190926_b()) {
                return null;
            }

            // Maps an index in the recipe's width-wide shape onto the 3-wide grid: with width 2,
            // index 3 is row 1, column 1, so slot 1*3+1 = 4.
            final int slot = (i / width) * 3 + (i % width);
            inputs[slot] = input;
            grid.func_70299_a(slot, input);
        }

        // The filled grid is checked by the recipe itself against the tile's world, so a
        // representative that its Ingredient accepts but the recipe's own matching rejects drops
        // the whole recipe.
        if (!recipe.func_77569_a(grid, this.field_145850_b)) {
            return null;
        }

        final ItemStack output = recipe.func_77572_b(grid);
        if (output.func_190926_b()) {
            return null;
        }

        // The pattern pairs the nine slot inputs with the output the recipe produced for this
        // exact grid.
        final ItemStack encoded = PatternDetailsHelper.encodeCraftingPattern(recipe, inputs, output, false, false);
        return new AECraftingPattern(AEItemKey.of(encoded), this.field_145850_b);
    }
}
