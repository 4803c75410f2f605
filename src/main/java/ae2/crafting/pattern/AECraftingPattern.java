/*
 * Decodes a crafting-table pattern item's NBT into an assembler pattern, and encode writes such
 * items. The constructor reads the recipe id, the substitution flags and nine one-item slots, and
 * looks up the recipe. It then rebuilds the grid in the shared test grid to confirm that
 * func_77569_a still passes and that func_77572_b still gives the encoded output; otherwise it
 * throws IllegalArgumentException. Each used slot becomes an Input, whose options are the encoded
 * item followed by substitutes that isValid confirmed by rerunning the recipe, with results cached
 * per slot. Each Input keeps its grid slot, so fillCraftingGrid and getRemainingKey can map
 * planner inputs back to grid positions.
 */
package ae2.crafting.pattern;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.container.ContainerConstants;
import ae2.core.definitions.AEItems;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

/**
 * A crafting-table pattern: one item in each used slot of a 3x3 grid, crafted by a registered
 * recipe. Decoding finds the recipe again and checks that the grid still makes the encoded output.
 */
public final class AECraftingPattern implements IAssemblerPattern {
    private static final int GRID = 9;
    private static final String TAG_INPUTS = "in";
    private static final String TAG_OUTPUT = "out";
    private static final String TAG_RECIPE = "recipe";
    private static final String TAG_SUBSTITUTE = "substitute";
    private static final String TAG_FLUID_SUBSTITUTE = "substituteFluids";

    private final AEItemKey definition;
    private final ResourceLocation recipeId;
    private final IRecipe recipe;
    private final boolean canSubstitute;
    private final boolean canSubstituteFluids;
    /** The encoded grid, null for an empty slot. */
    private final List<GenericStack> sparseInputs;
    private final GenericStack output;
    private final List<GenericStack> outputs;
    /**
     * Holds only the non-empty slots, in slot order; index i here pairs with table[i] in
     * fillCraftingGrid.
     */
    private final IInput[] inputs;
    /** A grid owned by this pattern for trying substitutes and asking for remainders. */
    private final InventoryCrafting testGrid = new InventoryCrafting(ContainerConstants.EMPTY_CONTAINER, 3, 3);
    /** Per slot, which substitute keys the recipe was found to accept, so each is tried once. */
    @SuppressWarnings("unchecked")
    private final Object2BooleanOpenHashMap<AEKey>[] validity = new Object2BooleanOpenHashMap[GRID];

    public AECraftingPattern(AEItemKey definition, World world) {
        this.definition = definition;
        // The tag is read from a one-item stack rebuilt from the definition; a missing tag or a
        // missing recipe string rejects the item.
        var tag = definition.toStack(1).func_77978_p();
        if (tag == null || !tag.func_150297_b(TAG_RECIPE, Constants.NBT.TAG_STRING)) {
            throw new IllegalArgumentException("Crafting pattern has no encoding");
        }
        this.recipeId = new ResourceLocation(tag.func_74779_i(TAG_RECIPE));
        this.canSubstitute = tag.func_74767_n(TAG_SUBSTITUTE);
        this.canSubstituteFluids = tag.func_74767_n(TAG_FLUID_SUBSTITUTE);

        var list = tag.func_150295_c(TAG_INPUTS, Constants.NBT.TAG_COMPOUND);
        // Exactly nine entries are required, empty slots included, so a list index is a grid slot.
        if (list.func_74745_c() != GRID) {
            throw new IllegalArgumentException("Crafting pattern needs 9 slots, not " + list.func_74745_c());
        }
        var sparse = new ObjectArrayList<GenericStack>(GRID);
        for (int slot = 0; slot < GRID; slot++) {
            var input = GenericStack.readTag(list.func_150305_b(slot));
            // An empty slot decodes to null and is kept as null; any other entry must be an item
            // key with amount 1.
            if (input != null && (!(input.what() instanceof AEItemKey) || input.amount() != 1)) {
                throw new IllegalArgumentException("Crafting slots hold one item each: " + input);
            }
            sparse.add(input);
        }
        this.sparseInputs = ObjectLists.unmodifiable(sparse);

        // A null lookup means no recipe is registered under the id.
        this.recipe = CraftingManager.field_193380_a.func_82594_a(this.recipeId);
        if (this.recipe == null) {
            throw new IllegalArgumentException("Unknown recipe " + this.recipeId);
        }
        // A slot of -1 replaces nothing, so the grid is exactly the encoded one.
        var grid = this.fillTestGrid(-1, null);
        if (!this.recipe.func_77569_a(grid, world)) {
            throw new IllegalArgumentException("Recipe " + this.recipeId + " no longer matches the pattern");
        }
        // The output is what the recipe makes now; a pattern encoded for another output is stale.
        var result = GenericStack.fromItemStack(this.recipe.func_77572_b(grid));
        var encoded = GenericStack.readTag(tag.func_74775_l(TAG_OUTPUT));
        // A null result and any difference from the encoded output stack both reject the pattern.
        if (result == null || !result.equals(encoded)) {
            throw new IllegalArgumentException("Recipe " + this.recipeId + " now makes " + result + ", not " + encoded);
        }
        this.output = result;
        this.outputs = List.of(result);

        var inputs = new ObjectArrayList<IInput>();
        // The slot's validity map is created before its Input, because the Input constructor calls
        // isValid for that slot.
        for (int slot = 0; slot < GRID; slot++) {
            if (this.sparseInputs.get(slot) != null) {
                this.validity[slot] = new Object2BooleanOpenHashMap<>();
                inputs.add(new Input(slot, world));
            }
        }
        this.inputs = inputs.toArray(IInput[]::new);
    }

    /**
     * Writes a crafting pattern item for a recipe, its 3x3 grid (empty stacks for unused slots)
     * and the output it makes.
     */
    public static ItemStack encode(IRecipe recipe, ItemStack[] sparseInputs, ItemStack output,
            boolean allowSubstitutes, boolean allowFluidSubstitutes) {
        // Both checks happen before any NBT is written, so a bad call produces no item.
        if (sparseInputs.length != GRID) {
            throw new IllegalArgumentException("A crafting pattern has 9 slots, not " + sparseInputs.length);
        }
        if (recipe.getRegistryName() == null || output.func_190926_b()) {
            throw new IllegalArgumentException("A crafting pattern needs a registered recipe and an output");
        }
        var list = new NBTTagList();
        for (var input : sparseInputs) {
            // Each empty stack is written as a null tag, which the decoder keeps as a null slot;
            // every other stack is stored with amount 1 whatever its count.
            list.func_74742_a(GenericStack.writeTag(input.func_190926_b() ? null
                    : new GenericStack(AEItemKey.of(input), 1)));
        }
        var tag = new NBTTagCompound();
        tag.func_74782_a(TAG_INPUTS, list);
        tag.func_74782_a(TAG_OUTPUT, GenericStack.writeTag(GenericStack.fromItemStack(output)));
        // The registry name is the id the decoder looks the recipe up by.
        tag.func_74778_a(TAG_RECIPE, recipe.getRegistryName().toString());
        tag.func_74757_a(TAG_SUBSTITUTE, allowSubstitutes);
        tag.func_74757_a(TAG_FLUID_SUBSTITUTE, allowFluidSubstitutes);
        var stack = AEItems.CRAFTING_PATTERN.stack();
        stack.func_77982_d(tag);
        return stack;
    }

    /** Lays the encoded grid into the test grid, with the given slot replaced when slot >= 0. */
    private InventoryCrafting fillTestGrid(int replacedSlot, @Nullable ItemStack replacement) {
        for (int slot = 0; slot < GRID; slot++) {
            var input = this.sparseInputs.get(slot);
            // All nine slots are rewritten on every call, so an earlier replacement never lingers;
            // the returned grid is the shared testGrid and changes on the next call.
            ItemStack stack = slot == replacedSlot ? replacement
                    : input == null ? ItemStack.field_190927_a : ((AEItemKey) input.what()).toStack(1);
            this.testGrid.func_70299_a(slot, stack);
        }
        return this.testGrid;
    }

    /**
     * Whether the slot takes this key. The encoded item always fits; another item only when
     * substitution is on and the recipe, with it in that slot, still makes the same output.
     */
    private boolean isValid(int slot, AEKey candidate, World world) {
        var encoded = this.sparseInputs.get(slot);
        // This check comes before the substitution flag, so the encoded item is accepted even with
        // substitution off.
        if (encoded != null && encoded.what().equals(candidate)) {
            return true;
        }
        // No fluid keys exist here, so only an item can stand in for an item.
        if (!this.canSubstitute || !(candidate instanceof AEItemKey item)) {
            return false;
        }
        // A cache hit skips both recipe calls.
        var known = this.validity[slot];
        if (known.containsKey(candidate)) {
            return known.getBoolean(candidate);
        }
        // Only this slot changes while the others keep their encoded items, so each substitute is
        // tested alone. It is valid only when func_77569_a passes and func_77572_b gives a stack
        // equal to this.output.
        var grid = this.fillTestGrid(slot, item.toStack(1));
        boolean valid = this.recipe.func_77569_a(grid, world)
                && this.output.equals(GenericStack.fromItemStack(this.recipe.func_77572_b(grid)));
        // Rejections are cached too, so a refused key is not tested again.
        known.put(candidate, valid);
        return valid;
    }

    @Override
    public AEItemKey getDefinition() {
        return this.definition;
    }

    @Override
    public IInput[] getInputs() {
        return this.inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return this.outputs;
    }

    /** The recipe decides the result at craft time, so a plan cannot be checked statically. */
    @Override
    public boolean supportsStaticExecution() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    /** A copy is written on a blank pattern. */
    @Override
    public AEKey getCopyMaterial() {
        return AEItemKey.of(AEItems.BLANK_PATTERN.asItem());
    }

    /** The encoding is the whole pattern, so a copy is the same item. */
    @Override
    public AEItemKey copy() {
        return this.definition;
    }

    @Override
    public boolean canSubstitute() {
        return this.canSubstitute;
    }

    @Override
    public boolean canSubstituteFluids() {
        return this.canSubstituteFluids;
    }

    /**
     * Puts into each used slot the first item with a positive amount in that input's table entry.
     */
    @Override
    public void fillCraftingGrid(KeyCounter[] table, GridSetter setter) {
        for (int i = 0; i < this.inputs.length; i++) {
            // The slot field maps input i back to the 3x3 grid; for example, if only slots 1 and 4
            // are used, table[1] fills slot 4.
            int slot = ((Input) this.inputs[i]).slot;
            for (var entry : table[i]) {
                // The first item with a positive amount, in the counter's iteration order, fills
                // the slot; when the entry has none, the setter is not called for that slot.
                if (entry.getLongValue() > 0 && entry.getKey() instanceof AEItemKey item) {
                    setter.set(slot, item.toStack(1));
                    break;
                }
            }
        }
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(InventoryCrafting grid) {
        return this.recipe.func_179532_b(grid);
    }

    public ResourceLocation getRecipeId() {
        return this.recipeId;
    }

    /** The 3x3 grid as encoded, with null for an empty slot. */
    public List<GenericStack> getSparseInputs() {
        return this.sparseInputs;
    }

    public List<GenericStack> getSparseOutputs() {
        return this.outputs;
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests only on the definition item, so two decodings of the same item are equal.
        return o instanceof AECraftingPattern other && other.definition.equals(this.definition);
    }

    @Override
    public int hashCode() {
        return this.definition.hashCode();
    }

    /**
     * Each Input reads the enclosing pattern's fields, so it must be built after sparseInputs,
     * recipe, canSubstitute and its slot's validity map are set.
     */
    private final class Input implements IInput {
        private final int slot;
        private final GenericStack[] possibleInputs;

        Input(int slot, World world) {
            this.slot = slot;
            var encoded = sparseInputs.get(slot);
            // The encoded item comes first; with substitution on, the other items of any
            // ingredient that takes it follow, if the recipe really accepts them in this slot.
            var options = new ObjectLinkedOpenHashSet<AEKey>();
            options.add(encoded.what());
            if (canSubstitute) {
                var encodedStack = ((AEItemKey) encoded.what()).toStack(1);
                // Only ingredients that accept the encoded item are searched for substitutes.
                for (Ingredient ingredient : recipe.func_192400_c()) {
                    if (!ingredient.apply(encodedStack)) {
                        continue;
                    }
                    for (var candidate : ingredient.func_193365_a()) {
                        var stack = candidate.func_77946_l();
                        // Wildcard damage stands for every damage value; 0 is one of them.
                        if (stack.func_77960_j() == 32767) {
                            stack.func_77964_b(0);
                        }
                        var key = AEItemKey.of(stack);
                        // Null keys are skipped, and each new key goes through isValid, which also
                        // fills the slot's cache.
                        if (key != null && !options.contains(key) && AECraftingPattern.this.isValid(slot, key, world)) {
                            options.add(key);
                        }
                    }
                }
            }
            // Every option carries amount 1, matching one item per slot.
            this.possibleInputs = options.stream().map(key -> new GenericStack(key, 1)).toArray(GenericStack[]::new);
        }

        @Override
        public GenericStack[] possibleInputs() {
            return this.possibleInputs;
        }

        @Override
        public long getMultiplier() {
            // A multiplier of 1 makes each edge's per-craft amount equal to the option's amount of
            // 1.
            return 1;
        }

        @Override
        public boolean isValid(AEKey candidate, World world) {
            return AECraftingPattern.this.isValid(this.slot, candidate, world);
        }

        /** What the recipe leaves in this slot when the given item was used there, if anything. */
        @Nullable
        @Override
        public AEKey getRemainingKey(AEKey template) {
            // Non-item templates have no remainder here.
            if (!(template instanceof AEItemKey item)) {
                return null;
            }
            // The shared test grid is reused with the template in this slot, and only this slot's
            // entry of func_179532_b's list is read.
            var grid = fillTestGrid(this.slot, item.toStack(1));
            return AEItemKey.of(recipe.func_179532_b(grid).get(this.slot));
        }
    }
}
