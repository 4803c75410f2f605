/*
 * Records, per world, which providers each recipe type uid is bound to, and orders upload
 * candidates from that record. processingUploadCandidates sorts the grid's active providers by
 * terminal order, then puts the active bound ones for the type first, with no duplicates. Every
 * read and write of the binding table goes through static synchronized methods on this class. Each
 * change bumps a per-world revision, which screens compare to detect a stale mapping page.
 */
package ae2.container.me.patternencode;

import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.ActivePatternProviderDirectory.ProviderKey;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Where processing patterns are uploaded: the providers a recipe type (its uid, the mapping text)
 * is bound to come first, then every other active provider in terminal order. The bindings are
 * kept per world while it is loaded.
 */
public final class PatternProviderUploadService {
    /**
     * Weak keys let a world's bindings go once the world itself is no longer referenced; every
     * access holds the class lock.
     */
    private static final Map<World, Mappings> MAPPINGS = new WeakHashMap<>();

    private PatternProviderUploadService() {
    }

    public enum ProcessingPatternUploadResult {
        SUCCESS,
        NO_PROVIDER_TARGET
    }

    /** Either a failure, or the one-slot inventory the pattern goes into. */
    public record ProcessingPatternUploadPreparation(ProcessingPatternUploadResult result,
                                                     @Nullable InternalInventory slotInventory, ItemStack pattern) {
        public static ProcessingPatternUploadPreparation failure(ProcessingPatternUploadResult result) {
            return new ProcessingPatternUploadPreparation(result, null, ItemStack.field_190927_a);
        }

        public static ProcessingPatternUploadPreparation ready(InternalInventory slotInventory, ItemStack pattern) {
            return new ProcessingPatternUploadPreparation(ProcessingPatternUploadResult.SUCCESS, slotInventory, pattern);
        }
    }

    /** The grid's active providers for a recipe type: those bound to it first, in binding order. */
    public static List<PatternContainer> processingUploadCandidates(IGrid grid, World world,
                                                                    @Nullable String recipeTypeUid) {
        var active = new ObjectArrayList<>(grid.getService(ActivePatternProviderDirectory.class).getActiveProviders());
        active.sort(Comparator.comparingLong(PatternContainer::getTerminalSortOrder));
        var result = new ObjectArrayList<PatternContainer>(active.size());
        // A null or empty uid skips the bound pass, so the result is plain terminal order.
        if (recipeTypeUid != null && !recipeTypeUid.isEmpty()) {
            var directory = grid.getService(ActivePatternProviderDirectory.class);
            // The bound keys come from a copied set, so the lock is not held while they are
            // resolved.
            for (ProviderKey key : boundProviders(world, recipeTypeUid)) {
                var bound = directory.resolveActive(key);
                // A key that resolves to null, or to a provider already added, is skipped. For
                // example, bound {B} with active [A, B, C] gives [B, A, C].
                if (bound != null && !result.contains(bound)) {
                    result.add(bound);
                }
            }
        }
        for (var container : active) {
            if (!result.contains(container)) {
                result.add(container);
            }
        }
        return result;
    }

    public static synchronized Set<ProviderKey> boundProviders(World world, String recipeTypeUid) {
        var mappings = MAPPINGS.get(world);
        var bound = mappings == null ? null : mappings.byType.get(recipeTypeUid);
        // Returns a copy, so callers may iterate it while bindings change; an unknown world or
        // type gives an empty set.
        return bound == null ? Set.of() : Set.copyOf(bound);
    }

    /** The recipe types bound to a provider, in binding order. */
    public static synchronized List<String> boundTypes(World world, ProviderKey key) {
        var result = new ObjectArrayList<String>();
        var mappings = MAPPINGS.get(world);
        if (mappings != null) {
            // Visits types in the order they were first bound, because byType is a linked map.
            mappings.byType.forEach((type, keys) -> {
                if (keys.contains(key)) {
                    result.add(type);
                }
            });
        }
        return result;
    }

    public static synchronized void bind(World world, String recipeTypeUid, ProviderKey key) {
        var mappings = MAPPINGS.computeIfAbsent(world, w -> new Mappings());
        // The revision moves only when the key is new for that type, so binding the same pair
        // again changes nothing.
        if (mappings.byType.computeIfAbsent(recipeTypeUid, t -> new ObjectLinkedOpenHashSet<>()).add(key)) {
            mappings.revision++;
        }
    }

    public static synchronized void unbind(World world, String recipeTypeUid, ProviderKey key) {
        var mappings = MAPPINGS.get(world);
        var bound = mappings == null ? null : mappings.byType.get(recipeTypeUid);
        if (bound != null && bound.remove(key)) {
            // An emptied type is removed entirely, so later lookups treat it as never bound.
            if (bound.isEmpty()) {
                mappings.byType.remove(recipeTypeUid);
            }
            mappings.revision++;
        }
    }

    public static synchronized void clear(World world) {
        var mappings = MAPPINGS.get(world);
        // Clearing a table that is already empty leaves the revision as it is.
        if (mappings != null && !mappings.byType.isEmpty()) {
            mappings.byType.clear();
            mappings.revision++;
        }
    }

    /** Counts every change of the world's bindings, so screens can tell a stale mapping page. */
    public static synchronized long mappingRevision(World world) {
        var mappings = MAPPINGS.get(world);
        // Gives 0 for a world with no bindings yet; for example, two binds and one unbind bring it
        // to 3.
        return mappings == null ? 0L : mappings.revision;
    }

    private static final class Mappings {
        private final Object2ObjectLinkedOpenHashMap<String, ObjectLinkedOpenHashSet<ProviderKey>> byType =
                new Object2ObjectLinkedOpenHashMap<>();
        private long revision;
    }
}
