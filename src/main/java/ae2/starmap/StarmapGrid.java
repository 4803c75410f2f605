/*
 * Maintains a paged NBT index of every craftable pattern on a grid, so clients can fetch it block
 * by block and in versioned deltas. Each server tick, onServerEndTick calls prepare, which queues
 * the outputs whose craftables changed and rebuilds them in advance under a time budget. Each
 * output's patterns turn into id-keyed rows in published and are staged in pendingChanges. Once
 * the queue drains, publishChanges bumps the revision, stamps the touched 128-id blocks and files
 * the batch in history for changesSince. The same object also caches the slots of provider
 * inventories for sources and forwards pattern edits to registered listeners.
 */
package ae2.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.inventories.InternalInventory;
import ae2.api.inventories.VersionedInternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IGridService;
import ae2.api.networking.IGridServiceProvider;
import ae2.api.networking.crafting.ICraftingProvider;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.core.AELog;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.CraftingService;
import ae2.parts.AEBasePart;
import ae2.tile.crafting.TilePatternStarmapDispatcher;
import ae2.util.ListIteration;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntLists;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.Reference2IntMaps;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

public final class StarmapGrid implements IGridService, IGridServiceProvider {
    /**
     * Soft byte limit for one page; batch starts a new page before a row would push the running
     * total past it.
     */
    static final int PAYLOAD_BUDGET = 48 * 1024;
    /**
     * Per-call rebuild budget for advance when driven by prepare, in nanoseconds as compared
     * against System.nanoTime.
     */
    private static final int WORK_TIME = 4_000_000;
    /**
     * History is trimmed while it holds more rows than this or more than HISTORY_LIMIT revisions,
     * but the newest revision is always kept.
     */
    private static final int CHANGE_LIMIT = 8192;
    private static final int HISTORY_LIMIT = 32;
    private final ReferenceOpenHashSet<EditListener> editListeners = new ReferenceOpenHashSet<>();
    private final IGrid grid;
    /**
     * Reference counts of grid nodes per container, because one container can own several nodes;
     * it is dropped only when its last node leaves.
     */
    private final Reference2IntOpenHashMap<PatternContainer> attachedOwners = new Reference2IntOpenHashMap<>();
    private final ReferenceOpenHashSet<TilePatternStarmapDispatcher> devices = new ReferenceOpenHashSet<>();
    /**
     * Draft version each dispatcher had when last reconciled; cleared whenever the craftables
     * version moves.
     */
    private final Reference2LongOpenHashMap<TilePatternStarmapDispatcher> reconciled = new Reference2LongOpenHashMap<>();
    private final Reference2ObjectOpenHashMap<PatternContainer, ProviderSlots> sourceInventories = new Reference2ObjectOpenHashMap<>();
    private final ObjectLinkedOpenHashSet<AEKey> pendingOutputs = new ObjectLinkedOpenHashSet<>();
    /**
     * Per output key, the entry (definition and row id) of each pattern that produces it; an id of
     * 0 means the row was omitted.
     */
    private final Object2ObjectOpenHashMap<AEKey, Reference2ObjectOpenHashMap<IPatternDetails, Entry>> outputs = new Object2ObjectOpenHashMap<>();
    /**
     * Patterns grouped by definition item, so find can answer without scanning rows.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, ObjectArrayList<IPatternDetails>> byDefinition = new Object2ObjectOpenHashMap<>();
    /**
     * Live rows by row id; ids are positive and grouped into blocks of 128 by id >>> 7.
     */
    private final Int2ObjectLinkedOpenHashMap<NBTTagCompound> published = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Keyed by row object identity, so publish and remove must drop the entry of the row they
     * replace.
     */
    private final Reference2IntOpenHashMap<NBTTagCompound> wireSizes = new Reference2IntOpenHashMap<>();
    private final Int2ObjectLinkedOpenHashMap<NBTTagCompound> pendingChanges = new Int2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<List<NBTTagCompound>> history = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Revision in which each block last changed; manifest and changedBlocks read it.
     */
    private final Int2LongOpenHashMap blockVersions = new Int2LongOpenHashMap();
    /**
     * Craftables version of the crafting service last drained into pendingOutputs; MIN_VALUE means
     * nothing was ever collected.
     */
    private long version = Long.MIN_VALUE;
    private List<NBTTagCompound> rows;
    private List<NBTTagList> pages;
    private int historyRows;
    private int[] manifest;
    /**
     * Revision the newest history batch applies on top of, so a client at deltaBase needs only
     * that batch.
     */
    private long deltaBase = Long.MIN_VALUE;
    private long publishedVersion = Long.MIN_VALUE;
    private long publishedCrafting = Long.MIN_VALUE;
    private long namesRevision;
    private Object2ObjectOpenHashMap<AEItemKey, ObjectArrayList<IPatternDetails>> previousDefinitions;
    private int nextRowId;
    /**
     * nextRowId at the last publish; ids above it were never sent, so removing them needs no
     * removal row.
     */
    private int lastPublishedRowId;
    private int omittedRows;
    private long lastWorkTick = Long.MIN_VALUE;
    /**
     * Output currently being rebuilt; this field and the six after it keep an unfinished rebuild
     * alive across advance calls.
     */
    private AEKey buildingOutput;
    private List<IPatternDetails> indexedPatterns;
    private int patternIndex;
    private Iterator<IPatternDetails> sequentialPatterns;
    private Reference2ObjectOpenHashMap<IPatternDetails, Entry> oldEntries;
    private Reference2ObjectOpenHashMap<IPatternDetails, Entry> newEntries;
    private long draftCheck = Long.MIN_VALUE;

    public StarmapGrid(IGrid grid) {
        this.grid = grid;
    }

    /**
     * Builds a row from the pattern's definition and a reference derived from it, plus the draft
     * flag, the primary output, the inputs and the outputs. inputs holds one key per input slot,
     * taken from the encoder form when one exists, else the first alternative. searchInputs adds
     * every alternative. Both sets keep insertion order and drop duplicates.
     */
    public static NBTTagCompound row(IPatternDetails pattern, boolean draft) {
        NBTTagCompound row = new NBTTagCompound();
        NBTTagCompound definition = pattern.getDefinition().toTag();
        row.func_74782_a("definition", definition);
        row.func_186854_a("ref", StarmapWire.reference(definition));
        row.func_74757_a("draft", draft);
        row.func_74782_a("output", GenericStack.writeTag(pattern.getPrimaryOutput()));
        ObjectLinkedOpenHashSet<AEKey> inputs = new ObjectLinkedOpenHashSet<>();
        StarmapPatternForm form = StarmapEncoders.open(pattern);
        if (form != null) ListIteration.forEach(form.inputs(), input -> {
            if (input != null) inputs.add(input.what());
        });
        else for (var input : pattern.getInputs()) {
            var stacks = input.possibleInputs();
            if (stacks.length != 0 && stacks[0] != null) inputs.add(stacks[0].what());
        }
        NBTTagList inputList = new NBTTagList();
        for (AEKey key : inputs)
            inputList.func_74742_a(key.toTagGeneric());
        row.func_74782_a("inputs", inputList);
        ObjectLinkedOpenHashSet<AEKey> searchInputs = new ObjectLinkedOpenHashSet<>(inputs);
        for (var input : pattern.getInputs()) for (var stack : input.possibleInputs())
            if (stack != null) searchInputs.add(stack.what());
        NBTTagList search = new NBTTagList();
        for (AEKey key : searchInputs) search.func_74742_a(key.toTagGeneric());
        row.func_74782_a("searchInputs", search);
        NBTTagList outputs = new NBTTagList();
        ListIteration.forEach(pattern.getOutputs(), stack -> {
            if (stack != null) outputs.func_74742_a(stack.what().toTagGeneric());
        });
        row.func_74782_a("outputs", outputs);
        return row;
    }

    /**
     * Uses the terminal group's plain name and appends the block position when the container is,
     * or sits on, a tile entity, for example "Group [10, 64, -3]".
     */
    public static String name(PatternContainer target) {
        String name = target.getTerminalGroup().name().func_150260_c();
        TileEntity tile = target instanceof TileEntity te ? te : target instanceof AEBasePart part ? part.getTileEntity() : null;
        return tile == null ? name : name + " [" + tile.func_174877_v().func_177958_n() + ", " + tile.func_174877_v().func_177956_o() + ", " + tile.func_174877_v().func_177952_p() + "]";
    }

    /**
     * A tag holding only an id tells clients to delete that row; publishChanges spots such tags
     * because they have no definition.
     */
    public static NBTTagCompound removal(int id) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("id", id);
        return tag;
    }

    /**
     * Indexes directly for RandomAccess lists and otherwise walks one iterator, so a linked list
     * is not traversed again for each element.
     */
    public static int countRows(List<NBTTagList> pages) {
        int count = 0;
        var iterator = pages instanceof RandomAccess ? null : pages.iterator();
        for (int i = 0, size = pages.size(); i < size; i++) {
            NBTTagList page = iterator == null ? pages.get(i) : iterator.next();
            count += page.func_74745_c();
        }
        return count;
    }

    public static List<NBTTagList> batch(List<NBTTagCompound> rows) {
        return batch(rows, StarmapGrid::wireSize);
    }

    /**
     * Greedy packing in list order. With the 48 KiB budget, rows of 30000 and 30000 bytes land on
     * two pages. A single 60000-byte row still gets its own page, because a flush only happens
     * when the page already holds something. Rows sized 0 or less are skipped.
     */
    private static List<NBTTagList> batch(List<NBTTagCompound> rows, ToIntFunction<NBTTagCompound> sizeOf) {
        ObjectArrayList<NBTTagList> pages = new ObjectArrayList<>();
        NBTTagList page = new NBTTagList();
        int size = 0;
        var iterator = rows instanceof RandomAccess ? null : rows.iterator();
        for (int i = 0, count = rows.size(); i < count; i++) {
            NBTTagCompound row = iterator == null ? rows.get(i) : iterator.next();
            int bytes = sizeOf.applyAsInt(row);
            if (bytes <= 0) continue;
            if (size > 0 && (long) size + bytes > PAYLOAD_BUDGET) {
                pages.add(page);
                page = new NBTTagList();
                size = 0;
            }
            page.func_74742_a(row);
            size += bytes;
        }
        if (size > 0) pages.add(page);
        return pages;
    }

    /**
     * Measures the compressed NBT of the row without its definition when it carries a ref. Only if
     * that summary exceeds the budget is a one-row page built by StarmapWire.writePage measured
     * instead. Sizes above the cap, and any serialization failure, come back as 0, which add
     * treats as an omitted row.
     */
    private static int wireSize(NBTTagCompound row) {
        // Writes to a null stream; the DataOutputStream byte counter is the only result needed.
        var counter = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            NBTTagCompound summary = row;
            if (row.func_186855_b("ref")) {
                summary = new NBTTagCompound();
                for (var key : row.func_150296_c()) if (!key.equals("definition"))
                    summary.func_74782_a(key, row.func_74781_a(key));
            }
            CompressedStreamTools.func_74800_a(summary, counter);
            if (counter.size() > PAYLOAD_BUDGET && row.func_186855_b("ref")) {
                NBTTagList singleton = new NBTTagList();
                singleton.func_74742_a(row);
                var page = new NBTTagCompound();
                StarmapWire.writePage(page, singleton);
                counter = new DataOutputStream(OutputStream.nullOutputStream());
                CompressedStreamTools.func_74800_a(page, counter);
            }
            return counter.size() <= 8384512 ? counter.size() : 0;
        } catch (IOException | RuntimeException e) {
            AELog.debug("Cannot serialize starmap pattern: %s", e.toString());
            return 0;
        }
    }

    /**
     * Flattens blockVersions into triples of block, high 32 bits and low 32 bits of the version.
     * The array is cached until publishChanges clears it.
     */
    public int[] manifest() {
        if (manifest == null) {
            manifest = new int[blockVersions.size() * 3];
            int i = 0;
            var iterator = blockVersions.int2LongEntrySet().fastIterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                long version = entry.getLongValue();
                manifest[i++] = entry.getIntKey();
                manifest[i++] = (int) (version >>> 32);
                manifest[i++] = (int) version;
            }
        }
        return manifest;
    }

    /**
     * Starts from every block the server has and reads the client's triples. A block whose version
     * matches exactly is removed. A mismatched block, or one the server no longer has, is added.
     * For example, server {5 at v}, client [5, v] and [7, w] gives {7} plus any other server
     * blocks. A trailing partial triple is ignored.
     */
    public int[] changedBlocks(int[] client) {
        var blocks = new IntOpenHashSet(blockVersions.keySet());
        for (int i = 0; i + 2 < client.length; i += 3) {
            int block = client[i];
            // Row ids are non-negative ints, so id >>> 7 can never exceed 16777215; any other
            // value is skipped.
            if (block < 0 || block > 16777215) continue;
            // The low word is read as unsigned so its sign bit does not smear into the high word.
            long version = ((long) client[i + 1] << 32) | Integer.toUnsignedLong(client[i + 2]);
            if (blockVersions.containsKey(block) && blockVersions.get(block) == version)
                blocks.remove(block);
            else blocks.add(block);
        }
        return blocks.toIntArray();
    }

    /**
     * Appends the live rows of each requested block. A block the server has dropped yields
     * nothing, which tells the client to empty it.
     */
    public void collectBlocks(int[] blocks, List<NBTTagCompound> result) {
        // Row ids are grouped into blocks of 128 consecutive ids.
        for (int block : blocks) for (int slot = 0; slot < 128; slot++) {
            NBTTagCompound row = published.get(block << 7 | slot);
            if (row != null) result.add(row);
        }
    }

    public void addEditListener(EditListener listener) {
        editListeners.add(listener);
    }

    public void removeEditListener(EditListener listener) {
        editListeners.remove(listener);
    }

    /**
     * Identical keys are ignored, so listeners only hear real changes.
     */
    public void patternEdited(@Nullable TilePatternStarmapDispatcher draftOwner, AEItemKey from, AEItemKey to) {
        if (from.equals(to)) return;
        for (var listener : editListeners) listener.patternEdited(draftOwner, from, to);
    }

    @Override
    public void addNode(IGridNode node, @Nullable NBTTagCompound data) {
        if (node.getOwner() instanceof PatternContainer target) attachedOwners.addTo(target, 1);
        if (node.getOwner() instanceof TilePatternStarmapDispatcher tile) devices.add(tile);
    }

    @Override
    public void removeNode(IGridNode node) {
        // addTo returns the count before the decrement, so a previous count of 1 or less means
        // this was the last node; the cached slot index is dropped with it.
        if (node.getOwner() instanceof PatternContainer target && (attachedOwners.addTo(target, -1)) <= 1) {
            attachedOwners.removeInt(target);
            sourceInventories.remove(target);
        }
        if (node.getOwner() instanceof TilePatternStarmapDispatcher tile) {
            devices.remove(tile);
            reconciled.removeLong(tile);
        }
    }

    @Override
    public void onServerEndTick() {
        if (devices.isEmpty()) return;
        boolean prepared = false;
        for (var tile : devices) {
            if (!tile.getMainNode().isActive()) continue;
            if (!prepared) {
                prepare(tile.func_145831_w().func_82737_E());
                prepared = true;
            }
            reconcileDevice(tile);
        }
    }

    /**
     * Dispatchers without drafts are skipped. Otherwise tile.reconcile runs only when its draft
     * version differs from the one stored here, or when the craftables version has changed since
     * the last check, which clears all stored versions.
     */
    public void reconcileDevice(TilePatternStarmapDispatcher tile) {
        if (tile.drafts().isEmpty()) return;
        long current = grid.getCraftingService().getCraftablesVersion();
        if (current != draftCheck) {
            reconciled.clear();
            draftCheck = current;
        }
        if (reconciled.getOrDefault(tile, -1L) == tile.draftVersion()) return;
        tile.reconcile(grid);
        reconciled.put(tile, tile.draftVersion());
    }

    /**
     * Queues the outputs to rebuild. A CraftingService reports exactly which outputs changed, but
     * only after a first full pass. Otherwise every indexed output, the one mid-rebuild and every
     * current craftable are queued, so vanished outputs also get their rows removed.
     */
    private void collectChanges() {
        var service = grid.getCraftingService();
        long current = service.getCraftablesVersion();
        if (version == current) return;
        var changes = service instanceof CraftingService crafting ? crafting.takeStarmapChanges() : null;
        if (changes != null && version != Long.MIN_VALUE) pendingOutputs.addAll(changes);
        else {
            pendingOutputs.addAll(outputs.keySet());
            if (buildingOutput != null) pendingOutputs.add(buildingOutput);
            pendingOutputs.addAll(service.getCraftables(key -> true));
        }
        version = current;
    }

    /**
     * Does at most one budgeted step per tick, even if called repeatedly. It returns true, after
     * publishing, only once no output is queued or half built.
     */
    public boolean prepare(long tick) {
        collectChanges();
        if (lastWorkTick != tick && (buildingOutput != null || !pendingOutputs.isEmpty())) {
            lastWorkTick = tick;
            advance(System.nanoTime() + WORK_TIME);
        }
        if (buildingOutput == null && pendingOutputs.isEmpty()) {
            publishChanges();
            return true;
        }
        return false;
    }

    public long revision() {
        return publishedVersion;
    }

    public long namesRevision() {
        return namesRevision;
    }

    /**
     * Re-queues every output of the provider so its rows pick up the new provider name; the names
     * revision lets callers see the change.
     */
    public void providerRenamed(ICraftingProvider provider) {
        ListIteration.forEach(provider.getAvailablePatterns(), pattern -> pendingOutputs.add(pattern.getPrimaryOutput().what()));
        namesRevision++;
    }

    /**
     * Skipped when nothing changed. Otherwise the batch is filed under the old revision, so
     * changesSince(old) can return it directly. Each touched block is stamped with the new
     * revision.
     */
    private void publishChanges() {
        if (publishedCrafting == version && pendingChanges.isEmpty()) return;
        deltaBase = publishedVersion;
        publishedVersion++;
        publishedCrafting = version;
        lastPublishedRowId = nextRowId;
        var changes = new ObjectArrayList<>(pendingChanges.values());
        var removedBlocks = new IntOpenHashSet();
        for (var row : changes) {
            int block = row.func_74762_e("id") >>> 7;
            blockVersions.put(block, publishedVersion);
            if (!row.func_74764_b("definition")) removedBlocks.add(block);
        }
        // A block whose removals left it with no live row leaves the manifest altogether.
        for (int block : removedBlocks) {
            int slot = 0;
            while (slot < 128 && !published.containsKey(block << 7 | slot)) slot++;
            if (slot == 128) blockVersions.remove(block);
        }
        manifest = null;
        history.put(deltaBase, changes);
        historyRows += changes.size();
        // The oldest batches are evicted first; at least one batch always stays.
        while (history.size() > 1 && (history.size() > HISTORY_LIMIT || historyRows > CHANGE_LIMIT))
            historyRows -= history.removeFirst().size();
        pendingChanges.clear();
    }

    @Nullable
    public List<NBTTagCompound> changesSince(long baseline) {
        if (baseline == publishedVersion) return ObjectLists.emptyList();
        if (!history.containsKey(baseline)) return null;
        if (baseline == deltaBase) return history.get(baseline);
        var changed = new Int2ObjectLinkedOpenHashMap<NBTTagCompound>();
        for (long revision = baseline; revision != publishedVersion; revision++)
            for (var row : history.get(revision))
                changed.put(row.func_74762_e("id"), row);
        return new ObjectArrayList<>(changed.values());
    }

    /**
     * One pass handles one pattern, or finishes the current output. Finishing removes the old
     * entries nobody claimed and stores the new map, or drops the output when it has no patterns.
     * The do-while makes progress even when the deadline has already passed. Provider names are
     * cached only for the length of this call.
     */
    private void advance(long deadline) {
        var names = new Reference2ObjectOpenHashMap<PatternContainer, String>();
        do {
            if (buildingOutput == null && pendingOutputs.isEmpty()) return;
            if (buildingOutput == null) {
                buildingOutput = pendingOutputs.removeFirst();
                var patterns = grid.getCraftingService().getCraftingFor(buildingOutput);
                // A RandomAccess list is walked by index, so a rebuild can pause and resume
                // without holding an iterator into it.
                if (patterns instanceof List<IPatternDetails> list && list instanceof RandomAccess) {
                    indexedPatterns = list;
                    patternIndex = 0;
                } else sequentialPatterns = patterns.iterator();
                // Taking the old map out of outputs lets each pattern still present claim its
                // entry; whatever is left over was removed from the grid.
                oldEntries = outputs.remove(buildingOutput);
                newEntries = new Reference2ObjectOpenHashMap<>();
                previousDefinitions = null;
            }
            boolean hasPattern = indexedPatterns != null ? patternIndex < indexedPatterns.size() : sequentialPatterns.hasNext();
            if (hasPattern) {
                var pattern = indexedPatterns != null ? indexedPatterns.get(patternIndex++) : sequentialPatterns.next();
                var existing = oldEntries == null ? null : oldEntries.remove(pattern);
                // A pattern that survives keeps its row, and the row is republished only if its
                // provider names changed.
                if (existing != null && existing.id != 0) {
                    var row = published.get(existing.id);
                    var providers = providerNames(pattern, names);
                    if (!providers.equals(row.func_150295_c("providers", Constants.NBT.TAG_STRING))) {
                        var updated = row.func_74737_b();
                        updated.func_74782_a("providers", providers);
                        publish(existing.id, updated);
                    }
                }
                newEntries.put(pattern, existing != null ? existing : add(pattern, names));
                continue;
            }
            if (oldEntries != null) {
                var iterator = Reference2ObjectMaps.fastIterator(oldEntries);
                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    remove(entry.getKey(), entry.getValue());
                }
            }
            if (!newEntries.isEmpty()) outputs.put(buildingOutput, newEntries);
            indexedPatterns = null;
            sequentialPatterns = null;
            buildingOutput = null;
            oldEntries = null;
            newEntries = null;
            previousDefinitions = null;
        } while (System.nanoTime() < deadline);
    }

    /**
     * Names each source of the pattern: same-grid containers by formatted terminal group name,
     * anything else by class name. Duplicates collapse in first-seen order, and a
     * non-CraftingService grid gives an empty list.
     */
    private NBTTagList providerNames(IPatternDetails pattern, Reference2ObjectOpenHashMap<PatternContainer, String> labels) {
        ObjectLinkedOpenHashSet<String> names = new ObjectLinkedOpenHashSet<>();
        if (grid.getCraftingService() instanceof CraftingService crafting) {
            var sources = crafting.getSourceCounts(pattern);
            var iterator = Reference2IntMaps.fastIterator(sources);
            while (iterator.hasNext()) {
                var source = iterator.next().getKey();
                if (source instanceof PatternContainer target && target.getGrid() == grid)
                    names.add(labels.computeIfAbsent(target,
                            (Function<PatternContainer, String>) provider -> provider.getTerminalGroup().name().func_150254_d()));
                else names.add(source.getClass().getSimpleName());
            }
        }
        var list = new NBTTagList();
        for (var name : names) list.func_74742_a(new NBTTagString(name));
        return list;
    }

    /**
     * The previous row object's cached size is evicted because wireSizes is keyed by identity.
     */
    private void publish(int id, NBTTagCompound row) {
        wireSizes.removeInt(published.put(id, row));
        wireSizes.put(row, wireSize(row));
        pendingChanges.put(id, row);
        rows = null;
        pages = null;
    }

    /**
     * Tries to reuse an identical row first. Otherwise it takes the next id and publishes the row
     * only if it has a positive wire size. A failed read, an overflow of the id counter or a size
     * of 0 leaves id 0, counted in omittedRows. The pattern is still indexed by definition
     * whenever the definition was read.
     */
    private Entry add(IPatternDetails pattern, Reference2ObjectOpenHashMap<PatternContainer, String> names) {
        AEItemKey definition = null;
        int id = 0;
        try {
            definition = pattern.getDefinition();
            var data = row(pattern, false);
            data.func_74782_a("providers", providerNames(pattern, names));
            var previous = reuse(pattern, definition, data);
            if (previous != null) return previous;
            // nextRowId advances only when the row is kept, so omitted rows consume no id.
            int number = Math.incrementExact(nextRowId);
            data.func_74768_a("id", number);
            int bytes = wireSize(data);
            if (bytes > 0) {
                wireSizes.put(data, bytes);
                nextRowId = number;
                id = number;
                published.put(id, data);
                pendingChanges.put(id, data);
                rows = null;
                pages = null;
            }
        } catch (RuntimeException e) {
            AELog.warn(e, "Unable to read starmap pattern from %s", pattern.getClass().getName());
        }
        if (id == 0) omittedRows++;
        if (definition != null) byDefinition.computeIfAbsent(definition, ignored -> new ObjectArrayList<>()).add(pattern);
        return new Entry(definition, id);
    }

    @Nullable
    private Entry reuse(IPatternDetails pattern, AEItemKey definition, NBTTagCompound data) {
        if (oldEntries == null || oldEntries.isEmpty()) return null;
        if (previousDefinitions == null) {
            previousDefinitions = new Object2ObjectOpenHashMap<>();
            var iterator = Reference2ObjectMaps.fastIterator(oldEntries);
            while (iterator.hasNext()) {
                var entry = iterator.next();
                previousDefinitions.computeIfAbsent(entry.getValue().definition, ignored -> new ObjectArrayList<>()).add(entry.getKey());
            }
        }
        var candidates = previousDefinitions.get(definition);
        if (candidates == null) return null;
        Object[] elements = candidates.elements();
        for (int i = candidates.size() - 1; i >= 0; i--) {
            var old = (IPatternDetails) elements[i];
            var entry = oldEntries.get(old);
            if (entry == null || entry.id == 0) continue;
            data.func_74768_a("id", entry.id);
            if (!data.equals(published.get(entry.id))) continue;
            oldEntries.remove(old);
            candidates.remove(i);
            var copies = byDefinition.get(definition);
            Object[] storage = copies.elements();
            int size = copies.size();
            for (int j = 0; j < size; j++) if (storage[j] == old) {
                copies.set(j, pattern);
                break;
            }
            return entry;
        }
        return null;
    }

    /**
     * Omitted entries only lower the counter. A row the client may already hold gets a removal
     * tag; a row added since the last publish just has its pending add dropped.
     */
    private void remove(IPatternDetails pattern, Entry entry) {
        if (entry.id == 0) omittedRows--;
        else {
            wireSizes.removeInt(published.remove(entry.id));
            if (entry.id <= lastPublishedRowId) pendingChanges.put(entry.id, removal(entry.id));
            else pendingChanges.remove(entry.id);
            rows = null;
            pages = null;
        }
        if (entry.definition != null) {
            var copies = byDefinition.get(entry.definition);
            copies.removeIf(other -> other == pattern);
            if (copies.isEmpty()) byDefinition.remove(entry.definition);
        }
    }

    /**
     * Finishes every queued rebuild synchronously, publishes, and returns an unmodifiable snapshot
     * that stays cached until a row changes.
     */
    public List<NBTTagCompound> rows() {
        collectChanges();
        advance(Long.MAX_VALUE);
        publishChanges();
        if (rows == null) rows = ObjectLists.unmodifiable(new ObjectArrayList<>(published.values()));
        return rows;
    }

    public List<NBTTagList> pages() {
        var current = rows();
        // Uses the sizes cached when rows were added or published instead of re-serializing every
        // row.
        if (pages == null) pages = batch(current, wireSizes::getInt);
        return pages;
    }

    public int omittedRows() {
        return omittedRows;
    }

    /**
     * While work is pending, a CraftingService answers directly; other services force the rebuild
     * to finish first. The result is the first pattern indexed under the definition.
     */
    @Nullable
    public IPatternDetails find(AEItemKey key) {
        collectChanges();
        if (buildingOutput != null || !pendingOutputs.isEmpty()) {
            if (grid.getCraftingService() instanceof CraftingService crafting)
                return crafting.findPatternDefinition(key);
            advance(Long.MAX_VALUE);
        }
        var copies = byDefinition.get(key);
        return copies == null ? null : copies.getFirst();
    }

    /**
     * Lists every source of the pattern found for the key, sorted by name. A same-grid container
     * reports the slots holding the key and the summed stack size, or the service's source count
     * when no slot matches. Other sources report the service's count with no target or slots.
     */
    public List<Source> sources(AEItemKey key) {
        var pattern = find(key);
        if (pattern == null) return ObjectLists.emptyList();
        var service = (CraftingService) grid.getCraftingService();
        var result = new ObjectArrayList<Source>();
        var counts = service.getSourceCounts(pattern);
        var iterator = Reference2IntMaps.fastIterator(counts);
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getKey() instanceof PatternContainer target && target.getGrid() == grid) {
                var copies = matchingSlots(target, key);
                result.add(new Source(name(target), target, copies.slots(), copies.count() == 0 ? entry.getIntValue() : copies.count()));
            } else result.add(new Source(entry.getKey().getClass().getSimpleName(), null, IntLists.EMPTY_LIST, entry.getIntValue()));
        }
        result.sort(Comparator.comparing(Source::name));
        return result;
    }

    /**
     * For attached containers with versioned inventories, a per-item slot index is rebuilt only
     * when the inventory object, its size or its contents version changes. Other containers are
     * scanned per call. Summing stack sizes uses addExact, so overflow throws instead of wrapping.
     */
    private Copies matchingSlots(PatternContainer target, AEItemKey key) {
        var inventory = target.getTerminalPatternInventory();
        if (inventory instanceof VersionedInternalInventory versioned && attachedOwners.containsKey(target)) {
            var cache = sourceInventories.get(target);
            long revision = versioned.getContentsVersion();
            if (cache == null || cache.inventory() != inventory || cache.revision() != revision || cache.size() != inventory.size()) {
                var definitions = new Object2ObjectOpenHashMap<AEItemKey, Copies>();
                for (int i = 0; i < inventory.size(); i++) {
                    var stack = inventory.getStackInSlot(i);
                    if (stack.func_190926_b()) continue;
                    var item = AEItemKey.of(stack);
                    var existing = definitions.get(item);
                    var slots = existing == null ? new IntArrayList() : existing.slots();
                    slots.add(i);
                    // Copies is immutable, so a fresh record replaces the old one while reusing
                    // the same slot list.
                    definitions.put(item, new Copies(slots, Math.addExact(existing == null ? 0 : existing.count(), stack.func_190916_E())));
                }
                cache = new ProviderSlots(inventory, inventory.size(), revision, definitions);
                sourceInventories.put(target, cache);
            }
            return cache.definitions().getOrDefault(key, Copies.EMPTY);
        }
        var slots = new IntArrayList();
        int count = 0;
        for (int i = 0; i < inventory.size(); i++) {
            var stack = inventory.getStackInSlot(i);
            if (!key.matches(stack)) continue;
            slots.add(i);
            count = Math.addExact(count, stack.func_190916_E());
        }
        return new Copies(slots, count);
    }

    public List<PatternContainer> targets() {
        return grid.getService(ActivePatternProviderDirectory.class).getActiveProviders();
    }

    private record Entry(AEItemKey definition, int id) {
    }

    private record Copies(IntList slots, int count) {
        private static final Copies EMPTY = new Copies(IntLists.EMPTY_LIST, 0);
    }

    private record ProviderSlots(InternalInventory inventory, int size, long revision,
                                 Object2ObjectOpenHashMap<AEItemKey, Copies> definitions) {
    }

    public record Source(String name, @Nullable PatternContainer target, IntList slots, int count) {
        /**
         * Wraps the slot list so holders of a Source cannot change it.
         */
        public Source {
            slots = IntLists.unmodifiable(slots);
        }

        /**
         * Only sources with a writable container and at least one matching slot can be edited.
         */
        public boolean writable() {
            return target != null && !target.isReadOnly() && !slots.isEmpty();
        }

        @Nullable
        public PatternContainer target() {
            return target;
        }
    }

    public interface EditListener {
        void patternEdited(@Nullable TilePatternStarmapDispatcher draftOwner, AEItemKey from, AEItemKey to);
    }
}
