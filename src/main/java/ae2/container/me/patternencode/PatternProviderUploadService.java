package ae2.container.me.patternencode;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Where an encoded processing pattern may be uploaded on a grid.
 */
public final class PatternProviderUploadService {
    private PatternProviderUploadService() {
    }

    /**
     * The active providers of the grid in terminal order, those that already run processing
     * patterns of the same recipe category first: a provider next to a furnace, once it holds one
     * smelting pattern, is where the next smelting pattern belongs. Without a category every
     * provider comes in plain terminal order.
     */
    public static List<PatternContainer> processingUploadCandidates(IGrid grid, World world,
            @Nullable String recipeTypeUid) {
        var providers = grid.getService(ActivePatternProviderDirectory.class).getActiveProviders();
        if (recipeTypeUid == null || recipeTypeUid.isEmpty()) {
            return providers;
        }
        var result = new ObjectArrayList<PatternContainer>(providers.size());
        var others = new ObjectArrayList<PatternContainer>();
        for (var provider : providers) {
            (holdsCategory(provider, world, recipeTypeUid) ? result : others).add(provider);
        }
        result.addAll(others);
        return result;
    }

    private static boolean holdsCategory(PatternContainer provider, World world, String recipeTypeUid) {
        for (var stack : provider.getTerminalPatternInventory()) {
            if (PatternDetailsHelper.decodePattern(stack, world) instanceof AEProcessingPattern processing
                    && recipeTypeUid.equals(processing.getRecipeTypeUid())) {
                return true;
            }
        }
        return false;
    }

    /** How an upload to a chosen provider ended. */
    public enum ProcessingPatternUploadResult {
        SUCCESS,
        NO_PROVIDER_TARGET
    }

    /**
     * The outcome of checking an upload before anything is paid: either the one-slot inventory the
     * pattern will go into, with the pattern, or the reason it cannot be uploaded.
     */
    public static final class ProcessingPatternUploadPreparation {
        private final ProcessingPatternUploadResult result;
        @Nullable
        private final InternalInventory slotInventory;
        private final ItemStack pattern;

        private ProcessingPatternUploadPreparation(ProcessingPatternUploadResult result,
                @Nullable InternalInventory slotInventory, ItemStack pattern) {
            this.result = result;
            this.slotInventory = slotInventory;
            this.pattern = pattern;
        }

        public static ProcessingPatternUploadPreparation failure(ProcessingPatternUploadResult result) {
            return new ProcessingPatternUploadPreparation(result, null, ItemStack.field_190927_a);
        }

        public static ProcessingPatternUploadPreparation ready(InternalInventory slotInventory, ItemStack pattern) {
            return new ProcessingPatternUploadPreparation(ProcessingPatternUploadResult.SUCCESS,
                    Objects.requireNonNull(slotInventory), pattern.func_77946_l());
        }

        public boolean isReady() {
            return this.slotInventory != null;
        }

        /** SUCCESS when ready, otherwise why not. */
        public ProcessingPatternUploadResult result() {
            return this.result;
        }

        @Nullable
        public InternalInventory slotInventory() {
            return this.slotInventory;
        }

        public ItemStack pattern() {
            return this.pattern;
        }
    }
}
