/*
 * Maintains an index of the patterns the grid's crafting providers offer. Each provider's last
 * read is kept as counts per definition; update reads it again and apply diffs old against new
 * counts, creating a Known entry and its byOutput listing when a definition first appears and
 * removing both when its last holder goes. Every real change bumps craftablesVersion, clears the
 * planner caches and records the output for the starmap. refreshProvider calls made inside
 * batchPatternChanges are queued and read once when the outermost batch ends, and
 * createCalculation hands the planner copies of the index and the stock.
 */
package ae2.me.service;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.IGrid;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IGridServiceProvider;
import ae2.api.networking.crafting.ICraftingProvider;
import ae2.api.networking.crafting.ICraftingService;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;
import ae2.crafting.CraftingCalculation;
import ae2.crafting.CraftingTreeProcess;
import ae2.crafting.execution.CraftingSupplierLocation;
import ae2.helpers.patternprovider.PatternContainer;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntMaps;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the patterns that the grid's crafting providers offer. Each pattern definition is
 * known once, with the providers that hold it and how many copies each holds; patterns are
 * indexed by their primary output.
 */
public final class CraftingService implements ICraftingService, IGridServiceProvider,
        ICraftingProvider.CraftingProviderUpdates {
    private final IGrid grid;
    /** Each provider on the grid with the pattern definitions it offered when last read. */
    private final Reference2ObjectLinkedOpenHashMap<ICraftingProvider, Object2IntOpenHashMap<AEItemKey>> providers = new Reference2ObjectLinkedOpenHashMap<>();
    /**
     * One entry per definition; an entry exists only while at least one provider holds a copy.
     */
    private final Object2ObjectLinkedOpenHashMap<AEItemKey, Known> byDefinition = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * An output has an entry here only while at least one pattern produces it as primary output.
     */
    private final Object2ObjectOpenHashMap<AEKey, ObjectArrayList<IPatternDetails>> byOutput = new Object2ObjectOpenHashMap<>();
    /** Outputs whose patterns or holders changed since the starmap last asked. */
    private final ObjectLinkedOpenHashSet<AEKey> starmapChanges = new ObjectLinkedOpenHashSet<>();
    /** Providers that asked to be read again while a batch was running. */
    private final ReferenceLinkedOpenHashSet<ICraftingProvider> deferred = new ReferenceLinkedOpenHashSet<>();
    private final CraftingCalculation.Caches caches = new CraftingCalculation.Caches();
    /**
     * Bumped once per apply that changed anything, so callers can compare versions to see whether
     * craftables changed.
     */
    private long craftablesVersion;
    /**
     * Nesting depth of batchPatternChanges; reads are queued while it is above zero.
     */
    private int batchDepth;

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public void addNode(IGridNode node, @Nullable NBTTagCompound data) {
        var provider = node.getService(ICraftingProvider.class);
        if (provider != null) {
            // The empty map gives update an earlier read to diff against, so every offered pattern
            // is applied as new; without it the old value would be null.
            this.providers.put(provider, new Object2IntOpenHashMap<>());
            this.update(provider);
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        var provider = node.getService(ICraftingProvider.class);
        if (provider != null && this.providers.containsKey(provider)) {
            // The queued read is dropped because the provider leaves now.
            this.deferred.remove(provider);
            // Diffing the last read against an empty map removes this provider as a holder of each
            // pattern; details may be null because no new Known is made when every count drops to
            // zero.
            this.apply(provider, this.providers.remove(provider), new Object2IntOpenHashMap<>(), null);
        }
    }

    @Override
    public void refreshProvider(IGridNode node) {
        var provider = node.getService(ICraftingProvider.class);
        if (provider == null || !this.providers.containsKey(provider)) {
            return;
        }
        // Inside a batch every provider is read once, when the outermost batch ends.
        if (this.batchDepth > 0) {
            // The set ignores repeats, so many requests in one batch cost one read.
            this.deferred.add(provider);
        } else {
            this.update(provider);
        }
    }

    /**
     * Runs many provider-inventory edits as one change: providers that ask to be read again
     * during the batch are read once at its end.
     */
    public <T> T batchPatternChanges(Supplier<T> edits) {
        this.batchDepth++;
        try {
            return edits.get();
        } finally {
            // Only the outermost batch drains the queue, and draining sits in finally, so queued
            // reads still happen when the edits throw.
            if (--this.batchDepth == 0) {
                while (!this.deferred.isEmpty()) {
                    // Draining from the front reads providers in the order they first asked; ones
                    // that left during the batch are skipped.
                    var provider = this.deferred.removeFirst();
                    if (this.providers.containsKey(provider)) {
                        this.update(provider);
                    }
                }
            }
        }
    }

    /** Reads a provider's patterns again and applies the difference to the index. */
    private void update(ICraftingProvider provider) {
        var counts = new Object2IntOpenHashMap<AEItemKey>();
        var details = new Object2ObjectOpenHashMap<AEItemKey, IPatternDetails>();
        for (IPatternDetails pattern : provider.getAvailablePatterns()) {
            // Null entries are skipped; patterns with the same definition count as copies and the
            // first one seen supplies the details, so a provider offering A, A and B reads as A 2
            // and B 1.
            if (pattern == null) {
                continue;
            }
            counts.addTo(pattern.getDefinition(), 1);
            details.putIfAbsent(pattern.getDefinition(), pattern);
        }
        var old = this.providers.put(provider, counts);
        this.apply(provider, old, counts, details);
    }

    private void apply(ICraftingProvider provider, Object2IntOpenHashMap<AEItemKey> old,
                       Object2IntOpenHashMap<AEItemKey> now, @Nullable Object2ObjectOpenHashMap<AEItemKey, IPatternDetails> details) {
        boolean changed = false;
        // The union visits definitions that dropped to zero as well; getInt gives 0 for a missing
        // key. With old A 2, B 1 and now A 1, C 1: A updates its holder count, B loses this
        // holder, C is new.
        var definitions = new ObjectLinkedOpenHashSet<AEItemKey>(old.keySet());
        definitions.addAll(now.keySet());
        for (AEItemKey definition : definitions) {
            int count = now.getInt(definition);
            if (count == old.getInt(definition)) {
                continue;
            }
            var known = this.byDefinition.get(definition);
            if (count > 0) {
                if (known == null) {
                    // details is filled for every definition update counted, and a positive count
                    // only comes from update, so the lookup finds a pattern here.
                    known = new Known(details.get(definition));
                    this.byDefinition.put(definition, known);
                    // Lists are replaced, never changed, so a list handed out stays as it was.
                    var patterns = new ObjectArrayList<IPatternDetails>(this.byOutput.getOrDefault(known.output(), ObjectArrayList.of()));
                    patterns.add(known.details);
                    this.byOutput.put(known.output(), patterns);
                }
                // The holder count is overwritten, not added to, as counts are kept per provider.
                known.sources.put(provider, count);
            } else if (known != null) {
                known.sources.removeInt(provider);
                if (known.sources.isEmpty()) {
                    // The last holder is gone, so the pattern leaves the grid.
                    this.byDefinition.remove(definition);
                    var patterns = new ObjectArrayList<IPatternDetails>(this.byOutput.getOrDefault(known.output(), ObjectArrayList.of()));
                    var gone = known.details;
                    // Removed by identity, so an equal pattern listed for another definition
                    // stays.
                    patterns.removeIf(other -> other == gone);
                    if (patterns.isEmpty()) {
                        this.byOutput.remove(known.output());
                    } else {
                        this.byOutput.put(known.output(), patterns);
                    }
                }
            } else {
                // A definition dropping to zero with no Known entry changes nothing, so it neither
                // marks the starmap nor bumps the version.
                continue;
            }
            // A changed holder count changes the starmap row's providers too.
            this.starmapChanges.add(known.output());
            changed = true;
        }
        if (changed) {
            this.craftablesVersion++;
            // Cached proofs of earlier plans may rest on patterns that changed.
            this.caches.patternsChanged();
        }
    }

    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        var patterns = this.byOutput.get(whatToCraft);
        // The view wraps the list current at this call; later changes replace the list, so they do
        // not show through an earlier view.
        return patterns == null ? ObjectLists.emptyList() : ObjectLists.unmodifiable(patterns);
    }

    @Override
    public Set<AEKey> getCraftables(Predicate<AEKey> filter) {
        // A fresh set each call, drawn from outputs that have at least one pattern.
        var result = new ObjectOpenHashSet<AEKey>();
        for (AEKey key : this.byOutput.keySet()) {
            if (filter.test(key)) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public long getCraftablesVersion() {
        return this.craftablesVersion;
    }

    @Override
    public boolean isKnownPattern(AEItemKey definition) {
        return this.byDefinition.containsKey(definition);
    }

    /** The pattern the grid knows under this definition, or null. */
    @Nullable
    public IPatternDetails findPatternDefinition(AEItemKey definition) {
        var known = this.byDefinition.get(definition);
        return known == null ? null : known.details;
    }

    /** Each provider that holds the pattern, with the number of copies it holds. */
    public Reference2IntMap<ICraftingProvider> getSourceCounts(IPatternDetails pattern) {
        var known = this.byDefinition.get(pattern.getDefinition());
        // Unlike the byOutput lists, holder counts change in place, so this view follows later
        // changes to the holders.
        return known == null ? Reference2IntMaps.emptyMap() : Reference2IntMaps.unmodifiable(known.sources);
    }

    /**
     * A plan for crafting amount of what from the grid's patterns and stock, ready to run (on a
     * calculation thread with start(), or here with run()). The planner works on a snapshot of
     * the patterns, their holders and the stock taken now, so the grid may change meanwhile.
     */
    public CraftingCalculation createCalculation(@Nullable World level, AEKey what, long amount) {
        var stock = new KeyCounter();
        // The stock is copied into a new counter now, so items moving during planning are not seen
        // by the plan.
        this.grid.getStorageService().getInventory().getAvailableStacks(stock);
        // The lists are replaced on change, never changed, so a copy of the map is a snapshot.
        var patterns = new Object2ObjectOpenHashMap<>(this.byOutput);
        var holders = new Object2ObjectOpenHashMap<AEItemKey, List<ICraftingProvider>>();
        for (var entry : this.byDefinition.entrySet()) {
            // Only which providers hold each definition is copied, not how many copies they hold.
            holders.put(entry.getKey(), new ObjectArrayList<>(entry.getValue().sources.keySet()));
        }
        // The caches are this service's own instance, which apply clears whenever patterns change.
        return new CraftingCalculation(level, new GenericStack(what, amount),
                key -> patterns.getOrDefault(key, ObjectArrayList.of()), stock, this.caches, 0,
                pattern -> machineInfo(holders.getOrDefault(pattern.getDefinition(), List.of())));
    }

    /** The terminal groups of the pattern containers holding a pattern and where each stands. */
    private static CraftingTreeProcess.MachineInfo machineInfo(List<ICraftingProvider> holders) {
        // groups keeps terminal groups in first-seen order; locations maps each group to the
        // positions of its holders.
        var groups = new ObjectArrayList<CraftingTreeProcess.Group>();
        var locations = new Object2ObjectLinkedOpenHashMap<CraftingTreeProcess.Group, List<CraftingSupplierLocation>>();
        for (var holder : holders) {
            // Providers that are not PatternContainers add no group.
            if (holder instanceof PatternContainer container) {
                var group = new CraftingTreeProcess.Group(container.getTerminalGroup().name());
                // The lookup uses a freshly built Group, so containers whose groups compare equal
                // share one entry.
                var where = locations.get(group);
                if (where == null) {
                    groups.add(group);
                    where = new ObjectArrayList<>();
                    locations.put(group, where);
                }
                // A container that is not a TileEntity in a world still adds its group but no
                // location.
                if (container instanceof TileEntity tile && tile.func_145831_w() != null) {
                    var pos = tile.func_174877_v();
                    where.add(new CraftingSupplierLocation(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                            tile.func_145831_w().field_73011_w.func_186058_p().func_186068_a()));
                }
            }
        }
        return new CraftingTreeProcess.MachineInfo(groups, locations);
    }

    /**
     * The outputs whose patterns or holders changed since the last call, which are then
     * forgotten.
     */
    @Nullable
    public Collection<? extends AEKey> takeStarmapChanges() {
        // The changes are copied before clearing, so the caller keeps them; no change gives an
        // empty list, never null.
        var changes = new ObjectArrayList<>(this.starmapChanges);
        this.starmapChanges.clear();
        return changes;
    }

    /** One pattern definition on the grid and who holds it. */
    private static final class Known {
        /**
         * Details from the read that introduced this definition; copies from other providers do
         * not replace them.
         */
        private final IPatternDetails details;
        private final Reference2IntLinkedOpenHashMap<ICraftingProvider> sources = new Reference2IntLinkedOpenHashMap<>();

        private Known(IPatternDetails details) {
            this.details = details;
        }

        /**
         * byOutput files the pattern under this key only, so a pattern with several outputs is
         * found through its primary one alone.
         */
        private AEKey output() {
            return this.details.getPrimaryOutput().what();
        }
    }
}
