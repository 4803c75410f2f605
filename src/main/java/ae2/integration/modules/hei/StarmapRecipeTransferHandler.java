/*
 * Converts a HEI recipe layout into a starmap pattern form and sends it to the container as an
 * "import" command. Registered encoders are asked first, and the first one that returns a form
 * decides the result. If none does, the handler builds a crafting form for the vanilla crafting
 * category or a processing form for other categories, after size and content checks. With
 * doTransfer false it only validates, and a null result means the transfer is allowed.
 */
package ae2.integration.modules.hei;

import ae2.api.client.PatternRecipeTransferSlot;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.localization.GuiText;
import ae2.core.localization.ItemModText;
import ae2.mixins.hei.AccessorRecipeLayout;
import ae2.util.CollectionLoops;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;

import mezz.jei.api.gui.IRecipeLayout;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.wrapper.ICraftingRecipeWrapper;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StarmapRecipeTransferHandler implements IRecipeTransferHandler<ContainerStarmap> {
    private final IRecipeTransferHandlerHelper errors;

    StarmapRecipeTransferHandler(IRecipeTransferHandlerHelper errors) {
        this.errors = errors;
    }

    /**
     * Takes the first alternative of each slot. For crafting, empty slots stay as null entries to
     * keep grid positions and amounts are reduced to 1. For processing, empty slots are dropped
     * and amounts are kept.
     */
    private static List<GenericStack> selected(List<List<GenericStack>> slots, boolean craftingGrid) {
        var result = new ObjectArrayList<GenericStack>(slots.size());
        for (var alternatives : slots) {
            if (alternatives.isEmpty()) {
                if (craftingGrid)
                    result.add(null);
                continue;
            }
            var stack = alternatives.getFirst();
            result.add(craftingGrid ? new GenericStack(stack.what(), 1) : stack);
        }
        return result;
    }

    private static void send(ContainerStarmap container, StarmapPatternForm form) {
        var tag = new NBTTagCompound();
        tag.func_74782_a("form", form.save());
        container.sendCommand("import", tag);
    }

    @Override
    public @NotNull Class<ContainerStarmap> getContainerClass() {
        return ContainerStarmap.class;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(@NotNull ContainerStarmap container,
            @NotNull IRecipeLayout layout, @NotNull EntityPlayer player, boolean maxTransfer, boolean doTransfer) {
        var category = layout.getRecipeCategory().getUid();
        boolean crafting = "minecraft.crafting".equals(category);
        var inputs = GenericIngredientHelper.getIngredients(layout, true, crafting, 9);
        var outputs = GenericIngredientHelper.getIngredients(layout, false, false, 9);
        // The recipe id is known only when the layout exposes a crafting recipe wrapper; otherwise
        // it stays null.
        var recipeId = layout instanceof AccessorRecipeLayout accessor
                && accessor.ae2$getRecipeWrapper() instanceof ICraftingRecipeWrapper recipe
                ? recipe.getRegistryName() : null;
        for (var encoder : StarmapEncoders.all()) {
            var form = encoder.importRecipe(category, recipeId, inputs, outputs);
            if (form == null)
                continue;
            // A form whose type differs from the encoder that produced it is rejected, and nothing
            // is sent.
            if (!encoder.id().equals(form.type()))
                return errors.createInternalError();
            if (doTransfer)
                send(container, form);
            return null;
        }
        // Fuel and information pages are refused once no encoder has claimed them.
        if ("minecraft.fuel".equals(category) || "jei.information".equals(category))
            return errors.createInternalError();
        var selectedInputs = selected(inputs, crafting);
        // When the container asks for merging, processing inputs are passed through addOrMerge,
        // and the list is rebuilt from the merged slots' stacks.
        if (!crafting && container.mergeProcessingInputs()) {
            var merged = new ObjectArrayList<PatternRecipeTransferSlot>();
            for (var stack : selectedInputs)
                PatternEncodingRecipeTransferHandler.addOrMerge(merged, stack);
            selectedInputs.clear();
            for (var slot : merged)
                selectedInputs.add(slot.getStack());
        }
        var selectedOutputs = selected(outputs, false);
        // Inputs that are all null, for example an empty crafting grid, or no outputs at all
        // cannot form a pattern.
        if (CollectionLoops.allMatch(selectedInputs, Objects::isNull) || selectedOutputs.isEmpty())
            return errors.createInternalError();
        // At most 81 inputs and 27 outputs are accepted.
        if (selectedInputs.size() > 9 * 9 || selectedOutputs.size() > 3 * 9)
            return errors.createUserErrorWithTooltip(ItemModText.RecipeTooLarge.getLocal());
        // Crafting cells must hold item keys; null entries are empty cells and pass.
        if (crafting && CollectionLoops.anyMatch(selectedInputs, s -> s != null
                && !(s.what() instanceof AEItemKey)))
            return errors.createUserErrorWithTooltip(GuiText.InvalidPattern.getLocal());
        if (doTransfer) {
            var options = new NBTTagCompound();
            // Crafting forms carry the recipe id when it is known, and processing forms carry the
            // category uid instead.
            if (crafting) {
                if (recipeId != null)
                    options.func_74778_a("recipe", recipeId.toString());
            } else
                options.func_74778_a("category", category);
            send(container, new StarmapPatternForm(crafting ? StarmapEncoders.CRAFTING : StarmapEncoders.PROCESSING,
                    selectedInputs, selectedOutputs, options));
        }
        return null;
    }
}
