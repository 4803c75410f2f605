/*
 * Converts between stored pattern details and an editable starmap form, and back into an encoded
 * pattern stack, for a single encoder id. The id selects the mode: the crafting encoder id means
 * crafting, and any other id means processing. open copies a matching pattern's sparse inputs,
 * outputs and settings into a form. encode checks the form against the mode's limits and returns
 * the empty stack whenever it does not fit. accepts routes patterns purely by whether the target
 * container is an assembler.
 */
package ae2.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoder;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.Icon;
import ae2.container.ContainerConstants;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.helpers.patternprovider.PatternContainer;

import java.util.Arrays;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

public record BuiltinStarmapEncoder(ResourceLocation id) implements StarmapEncoder {

    @Override
    @SideOnly(Side.CLIENT)
    public Icon icon() {
        return crafting() ? Icon.TAB_CRAFTING : Icon.TAB_PROCESSING;
    }

    /**
     * Every mode decision in this record goes through this check.
     */
    private boolean crafting() {
        return this.id.equals(StarmapEncoders.CRAFTING);
    }

    @Override
    public @Nullable StarmapPatternForm open(IPatternDetails pattern) {
        var options = new NBTTagCompound();

        // Each mode opens only its own pattern class, so a processing pattern given to the
        // crafting encoder, or the reverse, ends in null.
        if (this.crafting() && pattern instanceof AECraftingPattern crafting) {
            options.func_74778_a("recipe", crafting.getRecipeId().toString());
            options.func_74757_a("substitute", crafting.canSubstitute());
            options.func_74757_a("fluids", crafting.canSubstituteFluids());
            return new StarmapPatternForm(this.id, crafting.getSparseInputs(), crafting.getSparseOutputs(), options);
        }

        if (!this.crafting() && pattern instanceof AEProcessingPattern processing) {
            // The category is written only when present, so forms from patterns without one carry
            // no category entry.
            if (processing.getRecipeTypeUid() != null) {
                options.func_74778_a("category", processing.getRecipeTypeUid());
            }
            return new StarmapPatternForm(this.id, processing.getSparseInputs(), processing.getSparseOutputs(), options);
        }

        return null;
    }

    @Override
    public ItemStack encode(World world, StarmapPatternForm form) {
        // Both modes refuse a form with no inputs at all.
        if (form.inputs().isEmpty()) {
            return ItemStack.field_190927_a;
        }

        var options = form.options();

        if (!this.crafting()) {
            // Processing limits are 81 inputs and 27 outputs, and the first output must be
            // non-null.
            if (form.inputs().size() > 81 || form.outputs().isEmpty()
                || form.outputs().getFirst() == null || form.outputs().size() > 27) {
                return ItemStack.field_190927_a;
            }
            return PatternDetailsHelper.encodeProcessingPattern(
                form.inputs(),
                form.outputs(),
                options.func_74779_i("category")
            );
        }

        // Crafting inputs map one-to-one onto a 3x3 grid, so a tenth input has no slot.
        if (form.inputs().size() > 9) {
            return ItemStack.field_190927_a;
        }

        var grid = new InventoryCrafting(ContainerConstants.EMPTY_CONTAINER, 3, 3);
        var inputs = new ItemStack[9];
        Arrays.fill(inputs, ItemStack.field_190927_a);
        // Input i goes to grid slot i and null entries leave that slot empty, so inputs [null,
        // planks] put planks in slot 1.
        for (int i = 0; i < form.inputs().size(); i++) {
            GenericStack input = form.inputs().get(i);
            if (input == null) {
                continue;
            }
            // Each present input must be exactly one item; a fluid, or an item with amount 2,
            // rejects the whole form.
            if (!(input.what() instanceof AEItemKey key) || input.amount() != 1L) {
                return ItemStack.field_190927_a;
            }
            inputs[i] = key.toStack(1);
            grid.func_70299_a(i, inputs[i]);
        }

        // Prefer the stored recipe; fall back to a lookup when it no longer matches the grid
        IRecipe recipe = options.func_150297_b("recipe", Constants.NBT.TAG_STRING)
            ? CraftingManager.field_193380_a.func_82594_a(new ResourceLocation(options.func_74779_i("recipe")))
            : null;
        if (recipe == null || !recipe.func_77569_a(grid, world)) {
            recipe = CraftingManager.func_192413_b(grid, world);
        }
        // Both the stored lookup and the fallback search may find nothing, and a recipe without a
        // registry name is refused too.
        if (recipe == null || recipe.getRegistryName() == null) {
            return ItemStack.field_190927_a;
        }

        // The output is recomputed from the grid, so in crafting mode the form's own outputs are
        // never used.
        ItemStack output = recipe.func_77572_b(grid);
        if (output.func_190926_b()) {
            return ItemStack.field_190927_a;
        }

        return PatternDetailsHelper.encodeCraftingPattern(
            recipe,
            inputs,
            output,
            options.func_74767_n("substitute"),
            options.func_74767_n("fluids")
        );
    }

    @Override
    public boolean accepts(PatternContainer target, IPatternDetails pattern) {
        // The pattern itself is not examined; crafting goes only to assembler containers and
        // processing only to the others.
        return target.isAssemblerPatternContainer() == this.crafting();
    }
}
