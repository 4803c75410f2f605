/*
 * Checks how the mod's encoded patterns decode into pattern details, using test items and two
 * vanilla-style recipes that registerItemsAndRecipes sets up once and CraftingCalculationTest also
 * uses. A crafting pattern must still match its recipe, both grid and output, to decode. The
 * substitute flag decides whether an input takes only the encoded item or everything the
 * ingredient accepts. Filling a crafting grid uses what the table holds, and remainders come from
 * the recipe. Processing patterns keep their sparse slots but merge equal inputs, so the planner
 * sees one input with a multiplier.
 */
package ae2.crafting.pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.container.ContainerConstants;
import ae2.core.AppEng;
import ae2.core.definitions.AEItems;

import examplehost.ExampleHost;

import java.util.Arrays;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.item.crafting.ShapelessRecipes;
import net.minecraft.util.NonNullList;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of decoded patterns: recipe checks, substitution, remainders and processing amounts. */
public class PatternsTest {
    /**
     * One world shared by every decode in these tests and in the planner tests.
     */
    public static final World WORLD = new World(DimensionType.OVERWORLD, false);
    public static Item oak;
    public static Item birch;
    public static Item stick;
    public static Item bucket;
    public static Item milk;
    public static Item cake;
    public static IRecipe sticks;
    public static IRecipe cakes;

    @BeforeAll
    public static void registerItemsAndRecipes() {
        ExampleHost.start();
        // start() runs on every call, and only the registration below is guarded. Registering the
        // same names a second time must not happen.
        if (oak != null) {
            return;
        }
        oak = item("patterns_oak");
        birch = item("patterns_birch");
        stick = item("patterns_stick");
        bucket = item("patterns_bucket");
        milk = item("patterns_milk").func_77642_a(bucket);
        cake = item("patterns_cake");
        // The plank ingredient accepts either oak or birch. Both recipes use it, which is what
        // substitution can widen an input to.
        var plank = Ingredient.func_193369_a(new ItemStack(oak), new ItemStack(birch));
        // A shaped recipe one slot wide and two tall: two planks give four sticks.
        sticks = new ShapedRecipes("", 1, 2, NonNullList.func_193580_a(Ingredient.field_193370_a, plank, plank),
                new ItemStack(stick, 4)).setRegistryName("ae2test", "sticks");
        // A shapeless cake from one milk and one plank, which gives a recipe with a remainder and
        // a substitutable input.
        cakes = new ShapelessRecipes("", new ItemStack(cake),
                NonNullList.func_193580_a(Ingredient.field_193370_a, Ingredient.func_193369_a(new ItemStack(milk)),
                        plank)).setRegistryName("ae2test", "cake");
        // Registered so that decoding can find each recipe by its registry name.
        ForgeRegistries.RECIPES.register(sticks);
        ForgeRegistries.RECIPES.register(cakes);
    }

    /**
     * Every item goes in the ae2test namespace, so each test name given here must be unique.
     */
    public static Item item(String name) {
        var item = new Item().setRegistryName("ae2test", name);
        ForgeRegistries.ITEMS.register(item);
        return item;
    }

    /** A 3x3 grid with the given items from slot 0, the rest empty. */
    static ItemStack[] grid(Item... items) {
        // Starts with nine empty stacks, so trailing slots and null arguments both end up empty
        // and never null.
        var grid = new ItemStack[9];
        Arrays.fill(grid, ItemStack.field_190927_a);
        for (int i = 0; i < items.length; i++) {
            grid[i] = items[i] == null ? ItemStack.field_190927_a : new ItemStack(items[i]);
        }
        return grid;
    }

    public static IAssemblerPattern stickPattern(boolean substitute) {
        // Oak in slots 0 and 3 of the 3x3 grid puts the planks one above the other, matching the
        // recipe's one-wide, two-tall shape.
        var encoded = PatternDetailsHelper.encodeCraftingPattern(sticks, grid(oak, null, null, oak),
                new ItemStack(stick, 4), substitute, false);
        return (IAssemblerPattern) PatternDetailsHelper.decodePattern(encoded, WORLD);
    }

    @Test
    void craftingPatternDecodesToItsRecipeAndGrid() {
        var encoded = PatternDetailsHelper.encodeCraftingPattern(sticks, grid(oak, null, null, oak),
                new ItemStack(stick, 4), false, false);
        // The mod's start registered the pattern items.
        assertSame(encoded.func_77973_b(), ForgeRegistries.ITEMS.getValue(AppEng.makeId("crafting_pattern")));
        assertTrue(PatternDetailsHelper.isEncodedPattern(encoded));
        assertFalse(PatternDetailsHelper.isEncodedPattern(AEItems.BLANK_PATTERN.stack()));

        var pattern = assertInstanceOf(AECraftingPattern.class, PatternDetailsHelper.decodePattern(encoded, WORLD));
        assertEquals(AEItemKey.of(encoded), pattern.getDefinition());
        // Decoding from the item key gives a pattern equal to decoding from the stack.
        assertEquals(pattern, PatternDetailsHelper.decodePattern(AEItemKey.of(encoded), WORLD));
        assertEquals(new GenericStack(AEItemKey.of(stick), 4), pattern.getPrimaryOutput());
        assertEquals(sticks.getRegistryName(), pattern.getRecipeId());
        // Only the two planks count as inputs; the sparse view keeps all nine slots, with null in
        // the empty ones.
        assertEquals(2, pattern.getInputs().length);
        var oakStack = new GenericStack(AEItemKey.of(oak), 1);
        assertEquals(Arrays.asList(oakStack, null, null, oakStack, null, null, null, null, null),
                pattern.getSparseInputs());
        assertTrue(pattern.canCopy());
        // Copying a pattern costs one blank pattern.
        assertEquals(AEItemKey.of(AEItems.BLANK_PATTERN.asItem()), pattern.getCopyMaterial());
    }

    @Test
    void craftingPatternThatNoLongerMatchesItsRecipeDoesNotDecode() {
        // Wrong output for the grid, and a grid the recipe does not take.
        var wrongOutput = PatternDetailsHelper.encodeCraftingPattern(sticks, grid(oak, null, null, oak),
                new ItemStack(stick, 3), false, false);
        var wrongGrid = PatternDetailsHelper.encodeCraftingPattern(sticks, grid(oak, oak),
                new ItemStack(stick, 4), false, false);
        assertNull(PatternDetailsHelper.decodePattern(wrongOutput, WORLD));
        assertNull(PatternDetailsHelper.decodePattern(wrongGrid, WORLD));
        // A plain item that is not a pattern also decodes to null and does not throw.
        assertNull(PatternDetailsHelper.decodePattern(new ItemStack(oak), WORLD));
    }

    @Test
    void substitutionDecidesWhichItemsAnInputTakes() {
        // Without substitutes, an input takes only the encoded oak and lists just that one option.
        var strict = stickPattern(false);
        var input = strict.getInputs()[0];
        assertTrue(input.isValid(AEItemKey.of(oak), WORLD));
        assertFalse(input.isValid(AEItemKey.of(birch), WORLD));
        assertEquals(1, input.possibleInputs().length);

        // With substitutes, birch is accepted because the recipe's ingredient allows it. A stick
        // is still refused, so the widening goes only as far as the ingredient.
        var lenient = stickPattern(true);
        input = lenient.getInputs()[0];
        assertTrue(lenient.canSubstitute());
        assertTrue(input.isValid(AEItemKey.of(birch), WORLD));
        assertFalse(input.isValid(AEItemKey.of(stick), WORLD));
        assertArrayEquals(new GenericStack[] { new GenericStack(AEItemKey.of(oak), 1),
                new GenericStack(AEItemKey.of(birch), 1) }, input.possibleInputs());
    }

    @Test
    void craftingPatternFillsTheGridAndGivesTheRecipeRemainders() {
        // Milk in slot 0 and oak in slot 1, with substitutes, so the plank input will take birch.
        var encoded = PatternDetailsHelper.encodeCraftingPattern(cakes, grid(milk, oak), new ItemStack(cake), true,
                false);
        var pattern = (IAssemblerPattern) PatternDetailsHelper.decodePattern(encoded, WORLD);
        // Only the milk input leaves something behind, a bucket. The plank input leaves nothing.
        assertEquals(AEItemKey.of(bucket), pattern.getInputs()[0].getRemainingKey(AEItemKey.of(milk)));
        assertNull(pattern.getInputs()[1].getRemainingKey(AEItemKey.of(oak)));

        // The table holds birch for the plank input, which substitution lets in.
        var table = new KeyCounter[] { new KeyCounter(), new KeyCounter() };
        table[0].add(AEItemKey.of(milk), 1);
        table[1].add(AEItemKey.of(birch), 1);
        var grid = new InventoryCrafting(ContainerConstants.EMPTY_CONTAINER, 3, 3);
        pattern.fillCraftingGrid(table, grid::func_70299_a);
        // The plank slot gets the birch the table held, not the encoded oak.
        assertSame(birch, grid.func_70301_a(1).func_77973_b());
        var remaining = pattern.getRemainingItems(grid);
        // The remaining items follow the filled grid: a bucket where the milk was, and an empty
        // stack for the plank.
        assertSame(bucket, remaining.get(0).func_77973_b());
        assertTrue(remaining.get(1).func_190926_b());
    }

    @Test
    void processingPatternKeepsItsSlotsAmountsAndCategory() {
        var oakKey = AEItemKey.of(oak);
        // Oak appears in two input slots, two and three, and the outputs have a gap in the middle;
        // these shapes are what the assertions below rely on.
        var encoded = PatternDetailsHelper.encodeProcessingPattern(
                Arrays.asList(new GenericStack(oakKey, 2), null, new GenericStack(oakKey, 3)),
                Arrays.asList(new GenericStack(AEItemKey.of(stick), 5), null, new GenericStack(AEItemKey.of(cake), 1)),
                "minecraft.smelting");
        var pattern = assertInstanceOf(AEProcessingPattern.class, PatternDetailsHelper.decodePattern(encoded, WORLD));
        assertEquals(AEItemKey.of(encoded), pattern.getDefinition());
        assertEquals("minecraft.smelting", pattern.getRecipeTypeUid());
        assertEquals(Arrays.asList(new GenericStack(oakKey, 2), null, new GenericStack(oakKey, 3)),
                pattern.getSparseInputs());
        // The planner sees one input of five oak, taken one at a time.
        assertEquals(1, pattern.getInputs().length);
        assertEquals(5, pattern.getInputs()[0].getMultiplier());
        assertArrayEquals(new GenericStack[] { new GenericStack(oakKey, 1) }, pattern.getInputs()[0].possibleInputs());
        assertEquals(new GenericStack(AEItemKey.of(stick), 5), pattern.getPrimaryOutput());
        // The null output slot is dropped, so only the sticks and the cake count as outputs.
        assertEquals(2, pattern.getOutputs().size());
        assertTrue(pattern.supportsStaticExecution());

        // An empty category string decodes as no recipe type (null), not as an empty id.
        var uncategorized = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(oakKey, 1)),
                List.of(new GenericStack(oakKey, 1)), "");
        assertNull(((AEProcessingPattern) PatternDetailsHelper.decodePattern(uncategorized, WORLD)).getRecipeTypeUid());
        // An output list that begins with null is refused, even though a null between outputs was
        // accepted above.
        assertThrows(IllegalArgumentException.class, () -> PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(oakKey, 1)), Arrays.asList(null, new GenericStack(oakKey, 1)), ""));
    }
}
