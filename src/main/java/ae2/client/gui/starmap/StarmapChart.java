/*
 * Client-side chart of pattern rows. NBT rows are decoded into cached Prepared records, spread
 * over frames against a nanoTime deadline, and turned into Node objects grouped per item key in
 * Links. Each group's shared symbol node carries the layout position and a weighted adjacency to
 * the symbols of its inputs. Large loads are built on a single layout worker thread in a fresh
 * StarmapChart, whose maps are swapped in once the main thread sees the future done and the row
 * list unchanged. The filter and the search set each node's visible and matched flags, and
 * results-only search arranges matched symbols in a separate compact layout with its own saved
 * camera. Pan, zoom and focus animations feed a lensed projection that fills onScreen, which hit
 * testing and draw then read, and saveView and restoreView persist the camera tied to a signature
 * of the graph and layout.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AmountFormat;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.me.search.AEKeySearch;
import ae2.container.me.starmap.StarmapSessionRows;
import ae2.starmap.StarmapWire;
import ae2.util.ListIteration;

import com.google.common.hash.Hashing;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

public final class StarmapChart {
    /**
     * Node kinds kept in NodeId.kind are LIVE 0, DRAFT 1, MATERIAL 2, INACTIVE 3 and PRODUCT 4.
     * The first three also serve as filter values and as indices into counts. Index MATERIAL there
     * holds active non-draft patterns rather than material nodes, and filter MATERIAL shows those
     * same patterns.
     */
    static final int INACTIVE = 3;

    /**
     * Row count used in three places. needsWorker never asks for the worker below 33 units of
     * work, and updateRows treats snapshots of at most 16 rows as small. Such a small snapshot is
     * passed to arrangeChanges only while the chart has at most 32 symbols.
     */
    private static final int BULK_ROWS = 32;
    /**
     * The worker is considered only when the old or the new row count reaches this size; smaller
     * charts are always rebuilt inline.
     */
    private static final int ASYNC_MIN_ROWS = 64;
    private static final int LIVE = 0;
    private static final int DRAFT = 1;
    private static final int MATERIAL = 2;
    private static final int PRODUCT = 4;
    private static final double MIN_ZOOM = 0.045;
    private static final double MAX_ZOOM = 6.0;
    /**
     * Length of the centering animation, 230 ms in nanoseconds, compared against System.nanoTime
     * differences.
     */
    private static final long FOCUS_DURATION = 230_000_000L;
    /**
     * One daemon thread runs layout jobs one after another, so two candidate charts are never
     * built at the same time and the thread does not keep the JVM alive.
     */
    private static final ExecutorService LAYOUT_WORKER = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon()
            .name("AE2 starmap layout").factory());

    /**
     * Adds value (1 or -1) to three counters for one input link: the consumer group's live or
     * draft input count for the producer symbol, and the adjacency weight in both directions
     * between the producer symbol and the consumer's symbol. A pattern whose input is its own
     * output key adds no link.
     */
    private static void dependency(Node producer, Node consumer, int value) {
        Node consumerSymbol = consumer.group.symbol;
        if (producer == consumerSymbol) {
            return;
        }
        Reference2IntLinkedOpenHashMap<Node> dependencies = consumer.draft()
                ? consumer.group.draftInputs : consumer.group.liveInputs;
        // addTo returns the previous count, so previous + value is the new count, and a count that
        // reaches zero is removed so the maps hold only existing links. For example, two patterns
        // of one output using the same input give weight 2, and removing one leaves the edge at 1.
        if (dependencies.addTo(producer, value) + value == 0) {
            dependencies.removeInt(producer);
        }
        if (producer.adjacent.addTo(consumerSymbol, value) + value == 0) {
            producer.adjacent.removeInt(consumerSymbol);
        }
        if (consumerSymbol.adjacent.addTo(producer, value) + value == 0) {
            consumerSymbol.adjacent.removeInt(producer);
        }
    }

    /**
     * Maps the zoom level to the spacing scale of the chart; growth is logarithmic above zoom 1.
     */
    private static double chartScale(double zoom) {
        // Both branches give 1 at zoom 1, so the curve is continuous. Zoom 0.5 gives about 0.633,
        // and zoom 6 gives 1 + 0.7 ln 6, about 2.25.
        return zoom <= 1.0 ? Math.pow(zoom, 0.66) : 1.0 + 0.7 * Math.log(zoom);
    }

    /**
     * Scale of item markers; follows the chart below zoom 1 and grows more slowly above it.
     */
    private static double markerScale(double zoom) {
        // At zoom 6 this is about 2.08 against a chart scale of about 2.25, so markers grow
        // slightly less than the spacing between them.
        return zoom <= 1.0 ? chartScale(zoom) : 1.0 + 0.6 * Math.log(zoom);
    }

    static boolean intersectsViewport(
            float left,
            float top,
            float right,
            float bottom,
            int width,
            int height
    ) {
        // The comparisons are strict, so a box that only touches a viewport edge counts as
        // outside.
        return right > 0 && left < width && bottom > 0 && top < height;
    }

    static float ambientOpacity(double distanceSquared, double reach) {
        // Opacity falls from 0.72 at distance zero toward 0.3 far away; at a distance equal to
        // reach it is 0.51.
        return (float) (0.3 + 0.42 / (1.0 + distanceSquared / (reach * reach)));
    }

    /**
     * Joins display names with commas in the set's iteration order; an empty set gives an empty
     * string.
     */
    private static String displayNames(Iterable<AEKey> keys) {
        var names = new StringJoiner(", ");
        for (var key : keys) {
            names.add(key.getDisplayName().func_150260_c());
        }
        return names.toString();
    }

    /**
     * Keeps expensive string comparisons per key rather than per pattern occurrence.
     */
    private static boolean anyMatch(
            Predicate<AEKey> test,
            Object2BooleanOpenHashMap<AEKey> cache,
            Iterable<AEKey> keys
    ) {
        // computeIfAbsent runs the predicate only for keys not yet cached and stores the boolean
        // either way; setSearch clears a cache when its search string changes. No keys means no
        // match.
        for (var key : keys) {
            if (cache.computeIfAbsent(key, test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Symbols whose projected square reaches into the viewport; hit testing, drawing and the lit
     * pass iterate only this set.
     */
    private final ReferenceLinkedOpenHashSet<Node> onScreen = new ReferenceLinkedOpenHashSet<>();
    /**
     * Reusable buffer handed to layout.inView for the viewport query.
     */
    private final ObjectArrayList<Node> viewportNodes = new ObjectArrayList<>();
    /**
     * A single edge instance, reused to clip every drawn edge.
     */
    private final StarmapEdge clippedEdge = new StarmapEdge();
    /**
     * Decoded row cache keyed by tag identity, not tag equality, so it only helps when the same
     * NBTTagCompound object is passed again.
     */
    private final Reference2ObjectOpenHashMap<NBTTagCompound, Prepared> decoded = new Reference2ObjectOpenHashMap<>();
    /**
     * Pattern counts kept by count(Node, int): all active patterns, active drafts and active
     * non-drafts.
     */
    private final int[] counts = new int[3];
    /**
     * Matched nodes in the order match() saw them, which is the iteration order of nodes; match
     * stepping indexes into this list.
     */
    private final ObjectArrayList<Node> matches = new ObjectArrayList<>();
    private final AEKeySearch inputMatcher = new AEKeySearch();
    private final AEKeySearch outputMatcher = new AEKeySearch();
    private final Predicate<AEKey> testInput = inputMatcher::matches;
    private final Predicate<AEKey> testOutput = outputMatcher::matches;
    /**
     * Selection is held as row ids rather than nodes, so it survives reloads that replace the Node
     * objects.
     */
    private final IntLinkedOpenHashSet selection = new IntLinkedOpenHashSet();
    private final Object2BooleanOpenHashMap<AEKey> inputHits = new Object2BooleanOpenHashMap<>();
    private final Object2BooleanOpenHashMap<AEKey> outputHits = new Object2BooleanOpenHashMap<>();
    /**
     * Input keys that matched the input search in compact mode; their producers and materials are
     * shown as context.
     */
    private final ObjectLinkedOpenHashSet<AEKey> contextInputs = new ObjectLinkedOpenHashSet<>();
    private final ObjectArrayList<Node> compactNodes = new ObjectArrayList<>();
    private final ObjectArrayList<Edge> filteredEdges = new ObjectArrayList<>();
    /**
     * Cache of reference values per full item definition, filled by bind and by find.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, UUID> knownReferences = new Object2ObjectOpenHashMap<>();
    /**
     * Prepared records decoded by preload for the list in preloading, each consumed once by
     * takePrepared.
     */
    private final Reference2ObjectOpenHashMap<NBTTagCompound, Prepared> prefetched = new Reference2ObjectOpenHashMap<>();

    /**
     * Not final because a finished worker chart hands over its own sets and maps in load.
     */
    private ReferenceLinkedOpenHashSet<Node> nodes = new ReferenceLinkedOpenHashSet<>();
    private ReferenceLinkedOpenHashSet<Node> symbols = new ReferenceLinkedOpenHashSet<>();
    /**
     * Counter stamped on nodes while drawing edges, so each symbol pair is drawn once per frame.
     */
    private long edgePass;
    /**
     * Raised on each full projection. A node whose own version differs has stale screen values and
     * is projected on demand in drawEdge.
     */
    private long projectionVersion;

    private StarmapLayout layout = new StarmapLayout();
    private Object2ObjectOpenHashMap<AEKey, Links> links = new Object2ObjectOpenHashMap<>();
    private Reference2ObjectOpenHashMap<NBTTagCompound, Node> rowNodes = new Reference2ObjectOpenHashMap<>();
    /**
     * Progress of the current incremental load: the row list, compared by identity; the next
     * index; an iterator used instead of get for lists that are not RandomAccess; and how many
     * rows were freshly decoded, for needsWorker.
     */
    private List<NBTTagCompound> loading;
    private int decodeIndex;
    private Iterator<NBTTagCompound> sequentialRows;
    private int newlyDecoded;
    /**
     * The row list the worker is building for, and its pending result. A result is accepted only
     * while building is still the list being loaded.
     */
    private List<NBTTagCompound> building;
    private CompletableFuture<StarmapChart> future;
    /**
     * Every node by its NodeId, repeated occurrences included. duplicates also groups occurrences
     * above 0 under the occurrence-0 id, so a definition can still be found after its first
     * occurrence was removed.
     */
    private Object2ObjectOpenHashMap<NodeId, Node> byId = new Object2ObjectOpenHashMap<>();
    private Object2ObjectOpenHashMap<NodeId, ReferenceLinkedOpenHashSet<Node>> duplicates
            = new Object2ObjectOpenHashMap<>();
    private int width;
    private int height;
    /**
     * Current filter, one of LIVE, DRAFT or MATERIAL after clamping.
     */
    private int filter;
    /**
     * The current match is kept by id, so it still resolves after its node is replaced.
     */
    private NodeId currentMatch;
    private String inputSearch = "";
    private String outputSearch = "";
    private String providerSearch = "";
    /**
     * Set during changeRows when a compact result set would change, so that applyFilter rebuilds
     * it.
     */
    private boolean compactNeedsRefresh;

    private boolean resultsOnly;
    /**
     * Camera of the full chart, saved when entering compact mode and restored when leaving it.
     */
    private double fullPanX, fullPanY, fullZoom;
    private double panX, panY;
    private double zoom = 1.0;
    /**
     * True once the camera was fitted, restored or moved to a workspace; while false, the
     * first-open fit may still run.
     */
    private boolean positioned;
    /**
     * Becomes true after the first completed load; until then restoreView keeps the view as
     * pendingView.
     */
    private boolean rowsReady;
    /**
     * While false, no node can match and compact mode is off, so the view does not jump around
     * while search data is refreshed.
     */
    private boolean searchReady = true;

    /**
     * Order-independent sum of one 64-bit hash per non-material row, maintained by count(Node,
     * int).
     */
    private long patternSignature;
    /**
     * A view requested before rows were ready. finishLoad applies it, and saveView returns it
     * meanwhile.
     */
    @Nullable
    private NBTTagCompound pendingView;
    private boolean projectionDirty = true;
    /**
     * Workspace point drawn as a marker; centeringWorkspace means the focus animation targets it
     * instead of a node.
     */
    private MapPoint workspace;
    private boolean centeringWorkspace;

    /**
     * Focus animation state: the node being centered, the camera at the start, the target zoom and
     * the start time.
     */
    private Node focus;
    private double startX, startY, startZoom, targetZoom;
    private long focusStart;
    private RowDecoder rowDecoder;
    private List<NBTTagCompound> preloading;
    private int preloadIndex;

    /**
     * Target of the wheel zoom animation, NaN when none is running. The anchor is the cursor
     * position, and zoomFrame is the time of the last animation step.
     */
    private double requestedZoom = Double.NaN;
    private double zoomAnchorX, zoomAnchorY;
    private long zoomFrame;

    /**
     * Keeps the signature independent of row order by adding and subtracting one hash per pattern row.
     */
    private void count(Node pattern, int value) {
        // Adds value (1 or -1) times the murmur3 hash of the layout name and kind, so adding and
        // later removing the same row cancels out in any order; overflow simply wraps. Inactive
        // rows change the signature but not the counts; materials change neither.
        if (!pattern.material()) {
            var signature = Hashing.murmur3_128()
                    .hashUnencodedChars(pattern.layoutName + "#" + pattern.id.kind)
                    .asLong();
            patternSignature += value * signature;
        }
        if (!pattern.material() && !pattern.inactive()) {
            counts[LIVE] += value;
            // Every active pattern counts in slot LIVE, and also in DRAFT or, for non-drafts, in
            // MATERIAL.
            counts[pattern.draft() ? DRAFT : MATERIAL] += value;
        }
    }

    private void updateVisibility(Node pattern) {
        // With filter LIVE every pattern is visible, inactive ones included. With DRAFT only
        // active drafts are visible, and with MATERIAL only active non-drafts. Material nodes
        // always get false here because updateMaterial handles them.
        pattern.visible = !pattern.material()
                && (filter == LIVE || !pattern.inactive() && filter == (pattern.draft() ? DRAFT : MATERIAL));
    }

    /**
     * A material node is shown when any consumer included by the current filter needs it.
     */
    private void updateMaterial(Links group) {
        if (group.material == null) {
            return;
        }
        // Under filter MATERIAL the test is whether at least one consumer is not a draft. For
        // example, 3 consumers with 1 draft give 3 > 1, so the material shows.
        group.material.visible = filter == LIVE
                || (filter == DRAFT ? group.draftConsumers > 0 : group.consumers.size() > group.draftConsumers);
    }

    /**
     * Turns matching off until finishSearch; callers then feed refreshed rows through
     * acceptSearch.
     */
    void deferSearch() {
        searchReady = false;
    }

    boolean searchReady() {
        return searchReady;
    }

    /**
     * Refreshes the search data of rows already shown, decoding each again, until the deadline or
     * the end of the list. It returns the next offset so the caller resumes there next frame. Rows
     * not in rowNodes or failing to decode are skipped. Only search inputs, outputs and providers
     * change, and products is cleared so its names are rebuilt.
     */
    int acceptSearch(List<NBTTagCompound> updates, int offset, long deadline) {
        while (offset < updates.size() && System.nanoTime() < deadline) {
            var row = updates.get(offset++);
            var pattern = rowNodes.get(row);
            if (pattern == null) {
                continue;
            }
            var prepared = decode(row);
            if (prepared == null) {
                continue;
            }
            decoded.put(row, prepared);
            pattern.searchInputs = prepared.searchInputs;
            pattern.searchOutputs = prepared.searchOutputs;
            pattern.products = null;
            pattern.providers = prepared.providers;
        }
        // At the end of the list the decoder and its caches are dropped.
        if (offset == updates.size()) {
            rowDecoder = null;
        }
        return offset;
    }

    /**
     * No-op unless deferSearch ran. wasCompact is read before searchReady flips, because compact()
     * depends on it, so switchCamera saves or restores the right camera. Matches are then
     * recomputed, and the view steps to the match after the current one, or to the first.
     */
    void finishSearch() {
        if (searchReady) {
            return;
        }
        var wasCompact = compact();
        searchReady = true;
        switchCamera(wasCompact);
        applyFilter();
        projectionDirty = true;
        stepMatch(1);
    }

    /**
     * Returns the node that currently holds the same id, which may have been replaced by a reload.
     */
    Node current(Node pattern) {
        // Returns null once no node holds that id.
        return byId.get(pattern.id);
    }

    /**
     * Records the reference for the item definition. It fills fullDefinition on the LIVE and DRAFT
     * nodes whose key is that reference, first occurrence and repeats alike. Inactive nodes are
     * not updated here.
     */
    void bind(UUID reference, AEItemKey key) {
        knownReferences.put(key, reference);
        for (int kind : new int[]{LIVE, DRAFT}) {
            var id = new NodeId(reference, kind, 0);
            var pattern = byId.get(id);
            if (pattern != null) {
                pattern.fullDefinition = key;
            }
            var aliases = duplicates.get(id);
            if (aliases != null) {
                for (var alias : aliases) {
                    alias.fullDefinition = key;
                }
            }
        }
    }

    /**
     * Looks the key up first as a direct definition, then through its reference. The reference is
     * computed with StarmapWire.reference once per key and cached in knownReferences. A node found
     * through the reference gets the key as fullDefinition, so definition() can return it. A null
     * key gives null.
     */
    @Nullable
    public Node find(AEItemKey key, boolean draft) {
        if (key == null) {
            return null;
        }
        var pattern = findDefinition(key, draft);
        if (pattern != null) {
            return pattern;
        }
        var reference = knownReferences.computeIfAbsent(key, ignored -> StarmapWire.reference(key.toTag()));
        pattern = findDefinition(reference, draft);
        if (pattern != null) {
            pattern.fullDefinition = key;
        }
        return pattern;
    }

    /**
     * key is either an AEItemKey or a reference value, matching how RowDecoder produced the
     * definition. The first occurrence wins; when it is gone but repeats remain, the earliest
     * remaining repeat in insertion order is returned.
     */
    @Nullable
    private Node findDefinition(Object key, boolean draft) {
        var kind = draft ? DRAFT : LIVE;
        var exact = byId.get(new NodeId(key, kind, 0));
        if (exact != null) {
            return exact;
        }
        var aliases = duplicates.get(new NodeId(key, kind, 0));
        return aliases == null ? null : aliases.first();
    }

    /**
     * Material nodes only exist with occurrence 0, so one lookup suffices.
     */
    @Nullable
    public Node findMaterial(AEKey key) {
        return byId.get(new NodeId(key, MATERIAL, 0));
    }

    /**
     * Creates the decoder lazily; its caches live until the load or search refresh that uses it
     * completes or is cancelled.
     */
    private Prepared decode(NBTTagCompound row) {
        if (rowDecoder == null) {
            rowDecoder = new RowDecoder();
        }
        return rowDecoder.decode(row);
    }

    /**
     * Decodes incoming rows ahead of time until the deadline; starts over when a different list arrives.
     */
    void preload(List<NBTTagCompound> incoming, long deadline) {
        // A different list, compared by identity, restarts from zero and drops earlier prefetched
        // results. Only rows passing the definition check are decoded. The deadline is checked
        // before each row, so a deadline already past decodes nothing.
        if (preloading != incoming) {
            preloading = incoming;
            preloadIndex = 0;
            prefetched.clear();
        }
        while (preloadIndex < incoming.size() && System.nanoTime() < deadline) {
            var row = incoming.get(preloadIndex++);
            if (row.func_74764_b("definition")) {
                prefetched.put(row, decode(row));
            }
        }
    }

    /**
     * Removing the entry means each prefetched record is used once; a missing or null entry is
     * decoded now.
     */
    private Prepared takePrepared(NBTTagCompound row) {
        var prepared = prefetched.remove(row);
        return prepared == null ? decode(row) : prepared;
    }

    private void finishPreload() {
        preloading = null;
        prefetched.clear();
    }

    /**
     * Meant to be called every frame with the same list until it returns true.
     */
    boolean loadRows(List<NBTTagCompound> rows, long deadline) {
        return finishLoad(load(rows, null, deadline));
    }

    /**
     * Same as loadRows, but applies an incremental change made of rows to remove and rows to add.
     */
    boolean applyChange(StarmapSessionRows.Change change, long deadline) {
        return finishLoad(load(change.added(), change.removed(), deadline));
    }

    /**
     * pendingView is cleared before restoreView runs and rowsReady is already true, so the view is
     * applied instead of being deferred again.
     */
    private boolean finishLoad(boolean complete) {
        if (complete) {
            rowDecoder = null;
            rowsReady = true;
            if (pendingView != null) {
                var view = pendingView;
                pendingView = null;
                restoreView(view);
            }
        }
        return complete;
    }

    /**
     * Decodes rows within the deadline, then applies them directly or on the layout worker. Returns true once the
     * chart reflects the rows.
     */
    private boolean load(List<NBTTagCompound> rows, @Nullable List<NBTTagCompound> removed, long deadline) {
        // A new list, compared by identity, restarts progress. With removals, each removed row's
        // decoded record is set aside under its definition tag. Added rows flagged inactive that
        // carry that very tag object take the record over instead of being decoded.
        if (loading != rows) {
            loading = rows;
            decodeIndex = 0;
            sequentialRows = rows instanceof java.util.RandomAccess ? null : rows.iterator();
            newlyDecoded = 0;
            if (removed != null && !removed.isEmpty()) {
                var retiring = new Reference2ObjectOpenHashMap<NBTTagCompound, Prepared>();
                ListIteration.forEach(removed,
                        old -> retiring.put(old.func_74775_l("definition"), decoded.remove(old)));
                ListIteration.forEach(rows, row -> {
                    if (!row.func_74767_n("inactive")) {
                        return;
                    }
                    var prepared = retiring.get(row.func_74775_l("definition"));
                    if (prepared != null) {
                        decoded.put(row, prepared);
                    }
                });
            }
        }
        // The deadline is checked after each row, so every call decodes at least one pending row
        // and the load always advances.
        while (decodeIndex < rows.size()) {
            var row = sequentialRows == null ? rows.get(decodeIndex) : sequentialRows.next();
            decodeIndex++;
            if (!decoded.containsKey(row)) {
                decoded.put(row, takePrepared(row));
                newlyDecoded++;
            }
            if (System.nanoTime() >= deadline) {
                return false;
            }
        }
        sequentialRows = null;
        // Preloading ends once every prefetched record has been taken.
        if (preloading != null && prefetched.isEmpty()) {
            finishPreload();
        }
        // While the worker runs, the load reports unfinished. A finished result for a different
        // list is discarded, and this call may then start a new build.
        if (future != null) {
            if (!future.isDone()) {
                return false;
            }
            // join does not block here because isDone was checked just before.
            var candidate = future.join();
            future = null;
            if (building == rows) {
                // counts is final, so the worker's values are copied in rather than swapped.
                System.arraycopy(candidate.counts, 0, counts, 0, counts.length);
                patternSignature = candidate.patternSignature;
                nodes = candidate.nodes;
                symbols = candidate.symbols;
                byId = candidate.byId;
                duplicates = candidate.duplicates;
                rowNodes = candidate.rowNodes;
                links = candidate.links;
                layout = candidate.layout;
                // focus and the selection are mapped onto the new nodes: focus by id, and the
                // selection by keeping only ids of active rows.
                if (focus != null) {
                    focus = byId.get(focus.id);
                }
                if (!selection.isEmpty()) {
                    selection.retainAll(candidate.activeRows());
                }
                applyFilter();
                projectionDirty = true;
                fitOnFirstOpen();
                updateProjection();
                building = null;
                loading = null;
                return true;
            }
            building = null;
        }
        // Decoding used up this frame, so structural work waits for the next call.
        if (System.nanoTime() >= deadline) {
            return false;
        }
        // The worker is never used with an unlimited deadline, so setRows always completes inline.
        // When the worker is used, the candidate chart receives this chart's decoded records for
        // the rows. If nodes exist, it also receives a copy of the topology, so nodes that stay
        // keep their layout.
        if (deadline != Long.MAX_VALUE && Math.max(rowNodes.size(), rows.size()) >= ASYNC_MIN_ROWS
                && needsWorker(rows, removed)) {
            var candidate = new StarmapChart();
            if (removed == null) {
                // For full snapshots, records for rows no longer present are dropped first.
                decoded.keySet().retainAll(new ReferenceOpenHashSet<>(rows));
            }
            // Rows whose decode failed carry null here, and changeRows skips them.
            ListIteration.forEach(rows, row -> candidate.decoded.put(row, decoded.get(row)));
            building = rows;
            // The topology is copied here on the main thread: after cancelLoading the worker may
            // still run while this chart's maps change.
            if (!rowNodes.isEmpty()) {
                copyTopologyTo(candidate);
            }
            // The worker touches only the candidate; this chart changes only when load swaps the
            // result in.
            future = CompletableFuture.supplyAsync(() -> {
                if (removed == null) {
                    candidate.updateRows(rows);
                } else {
                    candidate.changeRows(removed, rows, false);
                }
                return candidate;
            }, LAYOUT_WORKER);
            return false;
        }
        if (removed == null) {
            updateRows(rows);
        } else {
            changeRows(removed, rows, false);
        }
        loading = null;
        return true;
    }

    /**
     * Uses the worker for substantial topology work even when most rows are already decoded, for example when many
     * links are rewired or a new link would span distant symbols.
     */
    private boolean needsWorker(List<NBTTagCompound> rows, @Nullable List<NBTTagCompound> removed) {
        // The threshold is a quarter of the current row count, clamped to 33..512: 40 rows give
        // 33, 1000 rows give 250 and 4000 rows give 512.
        var threshold = Math.clamp((rowNodes.size() + 3L) / 4L, BULK_ROWS + 1L, 512L);
        if (removed == null) {
            // For a full snapshot, work is the fresh decodes plus the change in row count. For
            // 1000 rows, 200 new decodes and 60 more rows give 260, which reaches 250.
            return newlyDecoded + Math.abs((long) rows.size() - rowNodes.size()) >= threshold;
        }

        // For a change, work counts removed and added rows, then the inputs of active removed
        // nodes and of added rows, stopping as soon as the threshold is reached.
        var work = (long) removed.size() + rows.size();
        if (work >= threshold) {
            return true;
        }
        var oldRows = removed instanceof java.util.RandomAccess ? null : removed.iterator();
        for (var i = 0; i < removed.size() && work < threshold; i++) {
            var old = rowNodes.get(oldRows == null ? removed.get(i) : oldRows.next());
            if (old != null && !old.inactive()) {
                work += old.inputs.size();
            }
        }
        var newRows = rows instanceof java.util.RandomAccess ? null : rows.iterator();
        for (var i = 0; i < rows.size() && work < threshold; i++) {
            var prepared = decoded.get(newRows == null ? rows.get(i) : newRows.next());
            if (prepared == null) {
                continue;
            }
            work += prepared.inputs.size();
            if (work >= threshold) {
                return true;
            }

            // Each input's symbol is compared with the output's symbol, or with the first input
            // that already has a group when the output has none. A single remote pair sends the
            // work to the worker.
            var output = links.get(prepared.output.what());
            var previous = output == null ? null : output.symbol;
            for (var key : prepared.inputs) {
                var input = links.get(key);
                if (input == null) {
                    continue;
                }
                if (previous != null && StarmapLayout.remoteLink(previous, input.symbol, symbols.size())) {
                    return true;
                }
                if (previous == null) {
                    previous = input.symbol;
                }
            }
        }
        return work >= threshold;
    }

    /**
     * Copies the node and dependency topology into a fresh chart for the layout worker. Input sets, strings and
     * keys stay shared with the current chart.
     */
    private void copyTopologyTo(StarmapChart copy) {
        // Each node is cloned into the copy's own groups, which creates fresh symbol nodes. Only
        // symbols get their positions and layout ids copied, since pattern nodes are placed
        // through their symbol. The copies map turns group members, materials and row entries into
        // their clones, and a null material maps to null.
        var copies = new Reference2ObjectOpenHashMap<Node, Node>(nodes.size());
        for (var original : nodes) {
            var clone = new Node(original.id, original.item, original.amount);
            clone.fullDefinition = original.fullDefinition;
            clone.rowId = original.rowId;
            clone.layoutId = original.layoutId;
            clone.group = copy.group(original.item);
            clone.group.rows.add(clone);
            clone.inputs = original.inputs;
            clone.providers = original.providers;
            clone.searchInputs = original.searchInputs;
            clone.searchOutputs = original.searchOutputs;
            clone.layoutName = original.layoutName;
            copies.put(original, clone);
            copy.nodes.add(clone);
            copy.byId.put(clone.id, clone);
        }

        // Duplicate sets are copied because later changes mutate them.
        ObjectIterator<Object2ObjectMap.Entry<NodeId, ReferenceLinkedOpenHashSet<Node>>> duplicateEntries
                = Object2ObjectMaps.fastIterator(duplicates);
        while (duplicateEntries.hasNext()) {
            var entry = duplicateEntries.next();
            var aliases = new ReferenceLinkedOpenHashSet<Node>();
            for (var original : entry.getValue()) {
                aliases.add(copies.get(original));
            }
            copy.duplicates.put(entry.getKey(), aliases);
        }

        ObjectIterator<Reference2ObjectMap.Entry<NBTTagCompound, Node>> rowEntries
                = Reference2ObjectMaps.fastIterator(rowNodes);
        while (rowEntries.hasNext()) {
            var entry = rowEntries.next();
            copy.rowNodes.put(entry.getKey(), copies.get(entry.getValue()));
        }

        ObjectIterator<Object2ObjectMap.Entry<AEKey, Links>> linkEntries = Object2ObjectMaps.fastIterator(links);
        while (linkEntries.hasNext()) {
            var entry = linkEntries.next();
            var original = entry.getValue();
            var clone = copy.group(entry.getKey());
            clone.symbol.x = original.symbol.x;
            clone.symbol.y = original.symbol.y;
            clone.symbol.rowId = original.symbol.rowId;
            clone.symbol.layoutId = original.symbol.layoutId;
            copy.symbols.add(clone.symbol);
            clone.draftConsumers = original.draftConsumers;
            clone.material = copies.get(original.material);
            for (var producer : original.producers) {
                clone.producers.add(copies.get(producer));
            }
            for (var consumer : original.consumers) {
                clone.consumers.add(copies.get(consumer));
            }

            // Rebuilds the weighted adjacency from the copied consumers.
            for (var consumer : clone.consumers) {
                dependency(clone.symbol, consumer, 1);
            }
        }

        System.arraycopy(counts, 0, copy.counts, 0, counts.length);
        copy.patternSignature = patternSignature;
        copy.layout.remember(copy.symbols);
    }

    /**
     * Stops observing an in-progress snapshot without showing partially structured state to the player.
     */
    void cancelLoading() {
        // future.cancel(false) does not interrupt a running job; clearing building makes sure a
        // result that arrives later is not swapped in.
        finishPreload();
        rowDecoder = null;
        if (future != null) {
            future.cancel(false);
        }
        future = null;
        loading = null;
        sequentialRows = null;
        building = null;
    }

    /**
     * With Long.MAX_VALUE the deadline never passes and the worker is never chosen, so the rows
     * are applied before this returns.
     */
    public void setRows(List<NBTTagCompound> rows) {
        loadRows(rows, Long.MAX_VALUE);
    }

    /**
     * Turns a full snapshot into a change. Rows present before but missing now, by identity, are
     * removed. Rows already known are skipped in changeRows, so their nodes stay. Snapshots of up
     * to 16 rows count as small.
     */
    private void updateRows(List<NBTTagCompound> rows) {
        var retained = new ReferenceOpenHashSet<>(rows);
        var removedRows = new ObjectArrayList<NBTTagCompound>();
        for (var old : rowNodes.keySet()) {
            if (!retained.contains(old)) {
                removedRows.add(old);
            }
        }
        decoded.keySet().retainAll(retained);
        changeRows(removedRows, rows, rows.size() <= BULK_ROWS / 2);
    }

    /**
     * Applies only affected topologies so unrelated symbols keep their identity and position.
     */
    private void changeRows(
            List<NBTTagCompound> removedRows,
            List<NBTTagCompound> addedRows,
            boolean smallSnapshot
    ) {
        // Works in phases. First, removed rows are detached from their groups and links, and added
        // rows are attached. Then every dirty key is revisited to add or drop material nodes, move
        // symbol anchors and retire empty groups. After that, nodes, layout, counts, matches,
        // group faces, selection and projection are brought up to date.
        var dirty = new ObjectLinkedOpenHashSet<AEKey>();
        var removed = new ObjectArrayList<Node>();
        var added = new ObjectArrayList<Node>();
        ListIteration.forEach(removedRows, row -> {
            var pattern = rowNodes.remove(row);
            if (pattern == null) {
                return;
            }
            // A removed row can no longer be the preferred face.
            pattern.group.rows.remove(pattern);
            if (pattern.group.preferred == pattern) {
                pattern.group.preferred = null;
            }
            dirty.add(pattern.item);
            // Only active rows took part in links, so only they are unlinked.
            if (!pattern.inactive()) {
                var output = links.get(pattern.item);
                output.producers.remove(pattern);
                for (var key : pattern.inputs) {
                    var input = links.get(key);
                    dependency(input.symbol, pattern, -1);
                    input.consumers.remove(pattern);
                    if (pattern.draft()) {
                        input.draftConsumers--;
                    }
                    dirty.add(key);
                }
            }
            // Repeats are dropped from their alias set, and an emptied set is dropped from the
            // map.
            if (pattern.id.occurrence > 0) {
                var firstOccurrence = new NodeId(pattern.id.key, pattern.id.kind, 0);
                var sameDefinition = duplicates.get(firstOccurrence);
                sameDefinition.remove(pattern);
                if (sameDefinition.isEmpty()) {
                    duplicates.remove(firstOccurrence);
                }
            }
            removed.add(pattern);
            byId.remove(pattern.id);
        });

        ListIteration.forEach(addedRows, row -> {
            if (rowNodes.containsKey(row)) {
                return;
            }
            var prepared = decoded.get(row);
            if (prepared == null) {
                return;
            }
            // Inactive rows get kind INACTIVE regardless of their draft flag.
            var kind = row.func_74767_n("inactive") ? INACTIVE : prepared.draft ? DRAFT : LIVE;
            var occurrence = 0;
            // Takes the lowest free occurrence for this definition and kind. The same definition
            // added three times gets occurrences 0, 1 and 2; after 0 is removed, the next copy
            // reuses 0.
            var id = new NodeId(prepared.definition, kind, occurrence);
            while (byId.containsKey(id)) {
                id = new NodeId(prepared.definition, kind, ++occurrence);
            }
            var pattern = new Node(id, prepared.output.what(), prepared.output.amount());
            pattern.providers = prepared.providers;
            pattern.rowId = row.func_74762_e("id");
            pattern.layoutId = row.func_74762_e("layoutId");
            pattern.layoutName = prepared.order.toString();
            pattern.inputs = prepared.inputs;
            pattern.searchInputs = prepared.searchInputs;
            pattern.searchOutputs = prepared.searchOutputs;
            if (occurrence > 0) {
                duplicates.computeIfAbsent(new NodeId(prepared.definition, kind, 0),
                        ignored -> new ReferenceLinkedOpenHashSet<>()).add(pattern);
            }
            byId.put(id, pattern);
            rowNodes.put(row, pattern);
            added.add(pattern);

            // Inactive rows join the group, so they can still be shown and chosen as face, but
            // they add no producer, consumer or link.
            pattern.group = group(pattern.item);
            pattern.group.rows.add(pattern);
            dirty.add(pattern.item);
            if (pattern.inactive()) {
                return;
            }
            pattern.group.producers.add(pattern);
            for (var key : pattern.inputs) {
                var input = group(key);
                dependency(input.symbol, pattern, 1);
                input.consumers.add(pattern);
                if (pattern.draft()) {
                    input.draftConsumers++;
                }
                dirty.add(key);
            }
        });
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        var newSymbols = new ObjectArrayList<Node>();
        var oldSymbols = new ObjectArrayList<Node>();
        for (var key : dirty) {
            var group = links.get(key);
            // A material node exists exactly for keys that are consumed but produced by no active
            // pattern.
            var needsMaterial = group.producers.isEmpty() && !group.consumers.isEmpty();
            if (needsMaterial && group.material == null) {
                var material = new Node(new NodeId(key, MATERIAL, 0), key, 0);
                material.group = group;
                material.layoutName = group.symbol.layoutName;
                group.rows.add(material);
                group.material = material;
                byId.put(material.id, material);
                added.add(material);
            } else if (!needsMaterial && group.material != null) {
                removed.add(group.material);
                group.rows.remove(group.material);
                byId.remove(group.material.id);
                group.material = null;
            }
            // The symbol takes its row and layout ids from the first producer in insertion order.
            if (!group.producers.isEmpty()) {
                var anchor = group.producers.first();
                group.symbol.rowId = anchor.rowId;
                group.symbol.layoutId = anchor.layoutId;
            }
            // A group without rows is retired, and its symbol leaves both the layout set and the
            // screen set.
            if (group.rows.isEmpty()) {
                links.remove(key);
                if (symbols.remove(group.symbol)) {
                    oldSymbols.add(group.symbol);
                }
                onScreen.remove(group.symbol);
            } else if (symbols.add(group.symbol)) {
                newSymbols.add(group.symbol);
            }
        }
        // The raw backing arrays are read directly; only the first size() entries of each are
        // valid.
        Object[] addedElements = added.elements();
        Object[] removedElements = removed.elements();
        for (var i = 0; i < removed.size(); i++) {
            nodes.remove(removedElements[i]);
        }
        for (var i = 0; i < added.size(); i++) {
            nodes.add((Node) addedElements[i]);
        }
        if (focus != null) {
            focus = byId.get(focus.id);
        }
        // Layout runs only when symbols appeared or vanished. Its result, together with that of
        // repairRemoteLinks, decides below whether the whole projection is rebuilt.
        var repacked = (!newSymbols.isEmpty() || !oldSymbols.isEmpty())
                && layout.arrangeChanges(symbols, newSymbols, oldSymbols,
                smallSnapshot && symbols.size() <= BULK_ROWS);
        // Collects, for repairRemoteLinks, the symbols of newly added active rows that have an
        // input remote from them.
        var remote = new ReferenceLinkedOpenHashSet<Node>();
        ListIteration.forEach(addedRows, row -> {
            var pattern = rowNodes.get(row);
            if (pattern == null || pattern.inactive()) {
                return;
            }
            for (var key : pattern.inputs) {
                var input = links.get(key);
                if (input != null && StarmapLayout.remoteLink(pattern.group.symbol, input.symbol, symbols.size())) {
                    remote.add(pattern.group.symbol);
                    break;
                }
            }
        });
        repacked |= layout.repairRemoteLinks(remote);
        for (var i = 0; i < removed.size(); i++) {
            var old = (Node) removedElements[i];
            // In compact mode, a removed node that was shown forces the compact results to be
            // rebuilt.
            count(old, -1);
            if (compact() && old.visible) {
                compactNeedsRefresh = true;
            }
            if (old.matched) {
                matches.remove(old);
            }
        }
        // In compact mode new nodes stay hidden until applyFilter rebuilds the results. That
        // rebuild happens when a new node matched or produces an input shown as context.
        for (var i = 0; i < added.size(); i++) {
            var pattern = (Node) addedElements[i];
            count(pattern, 1);
            updateVisibility(pattern);
            match(pattern);
            if (compact()) {
                compactNeedsRefresh |= pattern.matched
                        || !pattern.inactive() && contextInputs.contains(pattern.item);
                pattern.visible = false;
            }
        }
        // In full mode, dirty groups get their material visibility and face refreshed here; in
        // compact mode applyFilter does that work.
        if (!compact()) {
            for (var key : dirty) {
                var group = links.get(key);
                if (group != null) {
                    updateMaterial(group);
                    group.refresh();
                }
            }
        }
        // A selected row id is dropped only when no node now holds the removed node's id with that
        // same row id, so a row replaced under the same id stays selected.
        for (var i = 0; i < removed.size(); i++) {
            var old = removed.get(i);
            if (!old.material() && !old.inactive() && selection.contains(old.rowId)) {
                var replacement = byId.get(old.id);
                if (replacement == null || replacement.rowId != old.rowId) {
                    selection.remove(old.rowId);
                }
            }
        }
        if (compactNeedsRefresh) {
            applyFilter();
        }
        validateSelection();
        // Without a repack or a pending fit, and with no focus animation running, only new symbols
        // and those the layout resized are reprojected; otherwise the whole view is.
        projectionDirty |= repacked || !positioned;
        fitOnFirstOpen();
        if (!projectionDirty && focus == null) {
            project(newSymbols);
            project(layout.resized);
        } else {
            updateProjection();
        }
        layout.resized.clear();
    }

    /**
     * Creates the group and its symbol on first use.
     */
    private Links group(AEKey key) {
        return links.computeIfAbsent(key, Links::new);
    }

    /**
     * An unchanged size does nothing; a new size refits the first view if needed and reprojects.
     */
    public void setViewport(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        projectionDirty = true;
        fitOnFirstOpen();
        updateProjection();
    }

    /**
     * Fits the bounding box of visible symbols into the viewport, leaving 180 and 208 pixels of
     * margin and 140 and 116 map units of padding. pitch is the wanted chart scale, so the zoom
     * inverts chartScale below 1. For example, an 800 by 600 viewport and a 1000 by 500 box give
     * pitch 0.544 and zoom about 0.40. Without visible symbols it returns unpositioned and tries
     * again later.
     */
    private void fitOnFirstOpen() {
        if (positioned || width <= 0 || height <= 0 || nodes.isEmpty()) {
            return;
        }
        var minX = Double.POSITIVE_INFINITY;
        var maxX = Double.NEGATIVE_INFINITY;
        var minY = Double.POSITIVE_INFINITY;
        var maxY = Double.NEGATIVE_INFINITY;
        for (var node : symbols) {
            if (!node.visible) {
                continue;
            }
            minX = Math.min(minX, node.x);
            minY = Math.min(minY, node.y);
            maxX = Math.max(maxX, node.x);
            maxY = Math.max(maxY, node.y);
        }
        if (!Double.isFinite(minX)) {
            return;
        }

        // pitch never exceeds 1, so the fit never zooms in past 1; the 0.001 floor keeps the power
        // defined when the viewport is smaller than the margins.
        var pitch = Math.min(1.0, Math.min(
                (width - 180) / (maxX - minX + 140.0),
                (height - 208) / (maxY - minY + 116.0)
        ));
        zoom = Math.clamp(Math.pow(Math.max(0.001, pitch), 1.0 / 0.66), MIN_ZOOM, MAX_ZOOM);
        // The pan puts the centre of the box at the centre of the screen.
        panX = -(minX + maxX) / 2.0 * chartScale(zoom);
        panY = -(minY + maxY) / 2.0 * chartScale(zoom);
        positioned = true;
    }

    /**
     * Values outside 0..2 are clamped, and an unchanged filter does nothing.
     */
    public void setFilter(int value) {
        var next = Math.clamp(value, LIVE, MATERIAL);
        if (next == filter) {
            return;
        }
        filter = next;
        applyFilter();
    }

    public int filter() {
        return filter;
    }

    public int count(int view) {
        return counts[Math.clamp(view, LIVE, MATERIAL)];
    }

    public void setSearch(String inputs, String outputs) {
        setSearch(inputs, outputs, "");
    }

    /**
     * Queries are trimmed and lower-cased, and unchanged input does nothing. Match caches are
     * cleared only for the field that changed. A focus following the current match is dropped, and
     * the view steps to the first match of the new search.
     */
    public void setSearch(String inputs, String outputs, String providers) {
        var input = inputs.trim().toLowerCase(Locale.ROOT);
        var output = outputs.trim().toLowerCase(Locale.ROOT);
        var provider = providers.trim().toLowerCase(Locale.ROOT);
        if (inputSearch.equals(input) && outputSearch.equals(output) && providerSearch.equals(provider)) {
            return;
        }
        var wasCompact = compact();
        if (!input.equals(inputSearch)) {
            inputHits.clear();
        }
        if (!output.equals(outputSearch)) {
            outputHits.clear();
        }
        inputMatcher.setSearchString(input);
        outputMatcher.setSearchString(output);
        inputSearch = input;
        outputSearch = output;
        providerSearch = provider;
        switchCamera(wasCompact);
        if (focus != null && focus.id.equals(currentMatch)) {
            focus = null;
        }
        currentMatch = null;
        applyFilter();
        projectionDirty = true;
        stepMatch(1);
    }

    /**
     * Order matters: visibility comes first because match() and the compact results read it, and
     * group faces follow through updateMatches.
     */
    private void applyFilter() {
        for (var pattern : nodes) {
            updateVisibility(pattern);
        }
        for (var group : links.values()) {
            updateMaterial(group);
        }
        if (focus != null && !focus.visible) {
            focus = null;
        }
        updateMatches();
    }

    /**
     * A node matches only while search is ready and active, and only if it is a visible active
     * pattern. Every non-empty query must also match: provider names by substring, inputs and
     * outputs by the cached key tests.
     */
    private void match(Node node) {
        node.matched = searchReady && searching() && node.visible && !node.material() && !node.inactive()
                && (providerSearch.isEmpty() || matchesProvider(node))
                && (inputSearch.isEmpty() || anyMatch(testInput, inputHits, node.searchInputs))
                && (outputSearch.isEmpty() || anyMatch(testOutput, outputHits, node.searchOutputs));
        if (node.matched) {
            matches.add(node);
        }
    }

    /**
     * Provider names were lower-cased by RowDecoder, so a lower-case query finds them regardless
     * of case.
     */
    private boolean matchesProvider(Node node) {
        Object[] names = node.providers.elements();
        for (int i = 0; i < node.providers.size(); i++) {
            if (((String) names[i]).contains(providerSearch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the match list, then either the compact result set or, in full mode, each group's
     * face and choices.
     */
    private void updateMatches() {
        matches.clear();
        for (var pattern : nodes) {
            match(pattern);
        }
        compactNeedsRefresh = false;
        contextInputs.clear();
        if (compact()) {
            compactMatches();
        } else {
            compactNodes.clear();
            filteredEdges.clear();
            for (var symbol : symbols) {
                symbol.group.refresh();
            }
        }
        validateSelection();
    }

    boolean resultsOnly() {
        return resultsOnly;
    }

    boolean searching() {
        return !inputSearch.isEmpty() || !outputSearch.isEmpty() || !providerSearch.isEmpty();
    }

    /**
     * Results-only mode takes effect only while a search is active and its data is ready.
     */
    private boolean compact() {
        return searchReady && resultsOnly && searching();
    }

    /**
     * Flipping modes keeps the current match in view, or the first match when none is current.
     */
    void toggleSearchMode() {
        var wasCompact = compact();
        resultsOnly = !resultsOnly;
        switchCamera(wasCompact);
        applyFilter();
        projectionDirty = true;
        if (hasMatches()) {
            jumpToMatch(Math.max(0, currentMatchIndex()));
        }
    }

    /**
     * Entering compact mode saves the full-chart camera, and leaving restores it. Focus and any
     * queued wheel zoom are dropped because they target the other layout.
     */
    private void switchCamera(boolean wasCompact) {
        if (wasCompact == compact()) {
            return;
        }
        focus = null;
        requestedZoom = Double.NaN;
        if (wasCompact) {
            panX = fullPanX;
            panY = fullPanY;
            zoom = fullZoom;
        } else {
            fullPanX = panX;
            fullPanY = panY;
            fullZoom = zoom;
        }
        projectionDirty = true;
    }

    /**
     * Builds the results-only view. The visible rows are the matches plus, with an input search,
     * the visible producers and material of each matching input key. Edges run from each input
     * symbol to the match's symbol, only for matching inputs when an input search is set. They are
     * kept only if their producer symbol ends up visible.
     */
    private void compactMatches() {
        var rows = new ReferenceOpenHashSet<>(matches);
        var visible = new ReferenceLinkedOpenHashSet<Node>();
        var edges = new ObjectLinkedOpenHashSet<Edge>();
        for (var result : matches) {
            var target = result.group.symbol;
            visible.add(target);
            for (var key : result.inputs) {
                var source = links.get(key);
                // contextInputs.add is true only the first time a key is seen, so its producers
                // are added once.
                if (!inputSearch.isEmpty()) {
                    if (!inputHits.computeIfAbsent(key, testInput)) {
                        continue;
                    }
                    if (contextInputs.add(key)) {
                        if (source.material != null && source.material.visible) {
                            rows.add(source.material);
                        }
                        for (var producer : source.producers) {
                            if (producer.visible) {
                                rows.add(producer);
                            }
                        }
                    }
                }
                if (source.symbol != target) {
                    edges.add(new Edge(source.symbol, target));
                }
            }
        }
        for (var pattern : nodes) {
            pattern.visible = rows.contains(pattern);
        }
        for (var symbol : symbols) {
            symbol.group.refresh();
            if (symbol.visible) {
                visible.add(symbol);
            }
        }
        filteredEdges.clear();
        for (var edge : edges) {
            if (edge.producer.visible) {
                filteredEdges.add(edge);
            }
        }
        compactNodes.clear();
        compactNodes.addAll(visible);
        projectionDirty = true;
        // Up to 64 symbols are laid out by a fresh StarmapLayout working on copies, so the full
        // chart's positions stay untouched; only coordinates and clearance are copied back.
        if (visible.size() <= 64) {
            var copies = new Reference2ObjectOpenHashMap<Node, Node>();
            for (var node : visible) {
                var copy = new Node(node.id, node.item, node.amount);
                copy.layoutName = node.layoutName;
                copies.put(node, copy);
            }
            for (var edge : filteredEdges) {
                var producer = copies.get(edge.producer);
                var consumer = copies.get(edge.consumer);
                if (producer != consumer) {
                    producer.adjacent.addTo(consumer, 1);
                    consumer.adjacent.addTo(producer, 1);
                }
            }
            new StarmapLayout().arrange(copies.values());
            ObjectIterator<Reference2ObjectMap.Entry<Node, Node>> copyEntries = Reference2ObjectMaps.fastIterator(copies);
            while (copyEntries.hasNext()) {
                var entry = copyEntries.next();
                entry.getKey().compactX = entry.getValue().x;
                entry.getKey().compactY = entry.getValue().y;
                entry.getKey().compactClearance = entry.getValue().clearance;
            }
            return;
        }

        // Larger result sets go into a staggered grid ordered by their full-chart y, then x.
        // columns is ceil(sqrt(1.4 n)), so 100 symbols give 12 columns and 9 rows. Each row is
        // re-sorted by x and centred, odd rows shift by 0.35 pitch, and rows are 68 units apart,
        // centred on zero.
        var ordered = new ObjectArrayList<>(visible);
        ordered.sort(Comparator.comparingDouble((Node n) -> n.y).thenComparingDouble(n -> n.x));
        var columns = Math.max(1, (int) Math.ceil(Math.sqrt(ordered.size() * 1.4)));
        var pitch = 67.0;
        for (var i = 0; i < ordered.size(); i += columns) {
            var row = ordered.subList(i, Math.min(i + columns, ordered.size()));
            row.sort(Comparator.comparingDouble(n -> n.x));
            for (var j = 0; j < row.size(); j++) {
                row.get(j).compactClearance = pitch;
                row.get(j).compactX = (j - (row.size() - 1) * 0.5
                        + ((double) i / columns) % 2.0 * 0.35) * pitch;
                row.get(j).compactY = ((double) i / columns - (ordered.size() - 1) / (double) columns * 0.5)
                        * 68.0;
            }
        }
        projectionDirty = true;
    }

    /**
     * Row ids of active patterns, used to prune the selection after a worker swap.
     */
    private IntLinkedOpenHashSet activeRows() {
        var ids = new IntLinkedOpenHashSet();
        for (var pattern : nodes) {
            if (!pattern.material() && !pattern.inactive()) {
                ids.add(pattern.rowId);
            }
        }
        return ids;
    }

    /**
     * Toggles a whole symbol: if every visible active row in the group is already selected, they
     * are all deselected; otherwise all are selected. A group without such rows is left unchanged.
     */
    void toggleSelected(Node pattern) {
        var deselect = true;
        for (var row : pattern.group.rows) {
            if (row.visible && !row.inactive() && !row.material() && !selection.contains(row.rowId)) {
                deselect = false;
                break;
            }
        }
        for (var row : pattern.group.rows) {
            if (!row.visible || row.inactive() || row.material()) {
                continue;
            }
            if (deselect) {
                selection.remove(row.rowId);
            } else {
                selection.add(row.rowId);
            }
        }
    }

    /**
     * Drives the selection ring, returning early when the selection is empty.
     */
    private boolean hasSelection(Links group) {
        if (selection.isEmpty()) {
            return false;
        }
        for (var row : group.rows) {
            if (row.visible && !row.material() && !row.inactive() && selection.contains(row.rowId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preferred row earns the highest face priority at the next refresh; a visible row also
     * becomes the face at once.
     */
    void prefer(Node row) {
        row.group.preferred = row;
        if (row.visible) {
            row.group.face = row;
        }
    }

    /**
     * While searching, the selection is replaced by the matches; otherwise visible active rows are
     * added to what is already selected.
     */
    void selectVisible() {
        if (searching()) {
            selection.clear();
            for (var match : matches) {
                selection.add(match.rowId);
            }
            return;
        }
        for (var pattern : nodes) {
            if (pattern.visible && !pattern.material() && !pattern.inactive()) {
                selection.add(pattern.rowId);
            }
        }
    }

    /**
     * setSearch runs while resultsOnly is still set, so leaving compact mode restores the
     * full-chart camera before resultsOnly is cleared.
     */
    void resetInteraction() {
        focus = null;
        requestedZoom = Double.NaN;
        clearWorkspace();
        clearSelection();
        setSearch("", "", "");
        resultsOnly = false;
        pendingView = null;
    }

    void clearSelection() {
        selection.clear();
    }

    int selectionSize() {
        return selection.size();
    }

    int[] selectedIds() {
        return selection.toIntArray();
    }

    /**
     * Order is ignored: the sizes must agree, and each id must be selected.
     */
    boolean selectionMatches(int[] ids) {
        if (selection.size() != ids.length) {
            return false;
        }
        for (var id : ids) {
            if (!selection.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts distinct pattern definitions, so duplicate occurrences of one definition count once.
     */
    int selectedPatternCount() {
        // Repeats are mapped to their occurrence-0 id before being collected.
        var definitions = new ObjectOpenHashSet<NodeId>();
        for (var node : nodes) {
            if (!node.material() && !node.inactive() && selection.contains(node.rowId)) {
                definitions.add(node.id.occurrence == 0 ? node.id : new NodeId(node.id.key, node.id.kind, 0));
            }
        }
        return definitions.size();
    }

    /**
     * Drops a focus that became hidden, and a current match that vanished or no longer matches.
     */
    private void validateSelection() {
        if (focus != null && !focus.visible) {
            focus = null;
        }
        var current = byId.get(currentMatch);
        if (current == null || !current.matched) {
            currentMatch = null;
        }
    }

    boolean hasMatches() {
        return !matches.isEmpty();
    }

    int matchCount() {
        return matches.size();
    }

    Node matchAt(int index) {
        return matches.get(index);
    }

    /**
     * Gives -1 when no current match is set or it is not in the list.
     */
    int currentMatchIndex() {
        return matches.indexOf(byId.get(currentMatch));
    }

    boolean isCurrentMatch(Node pattern) {
        return pattern.id.equals(currentMatch);
    }

    /**
     * Without a current match, forward goes to the first match and backward to the last. Otherwise
     * the index wraps, so with 5 matches, stepping back from 0 lands on 4.
     */
    @Nullable
    Node stepMatch(int direction) {
        if (matches.isEmpty()) {
            return null;
        }
        var index = currentMatchIndex();
        if (index < 0) {
            index = direction > 0 ? 0
                    : matches.size() - 1;
        } else {
            index = Math.floorMod(index + direction, matches.size());
        }
        return jumpToMatch(index);
    }

    /**
     * Makes the match the face of its symbol and starts centering on it. Setting targetZoom to
     * startZoom keeps the zoom unchanged instead of applying startFocus's minimum of 0.97.
     */
    @Nullable
    Node jumpToMatch(int index) {
        if (index < 0 || index >= matches.size()) {
            return null;
        }
        var pattern = matches.get(index);
        prefer(pattern);
        currentMatch = pattern.id;
        center(pattern);
        targetZoom = startZoom;
        return pattern;
    }

    public NBTTagCompound saveView() {
        return saveView(false);
    }

    NBTTagCompound currentView() {
        return saveView(true);
    }

    /**
     * While a view is still pending, that view is what gets saved. The tag ties the camera to the
     * filter, the graph and layout signatures and the row count, and the camera is stored only
     * once positioned. Pan is stored multiplied by markerScale / chartScale, which is 1 up to zoom
     * 1 and about 0.92 at zoom 6; restoreView divides it back out.
     */
    private NBTTagCompound saveView(boolean currentCamera) {
        if (pendingView != null) {
            return pendingView.func_74737_b();
        }
        var tag = new NBTTagCompound();
        tag.func_74768_a("filter", filter);
        tag.func_74772_a("graph", patternSignature);
        tag.func_74772_a("layout", layout.signature());
        tag.func_74768_a("patterns", rowNodes.size());
        if (positioned) {
            // saveView() in compact mode saves the full-chart camera, while currentView() saves
            // the camera on screen.
            var fullCamera = compact() && !currentCamera;
            var currentZoom = fullCamera ? fullZoom
                    : zoom;
            var panFactor = markerScale(currentZoom) / chartScale(currentZoom);
            tag.func_74780_a("x", (fullCamera ? fullPanX : panX) * panFactor);
            tag.func_74780_a("y", (fullCamera ? fullPanY : panY) * panFactor);
            tag.func_74780_a("z", currentZoom);
        }
        return tag;
    }

    /**
     * Restores the saved camera only when the pattern graph and layout are unchanged; otherwise the fitted startup
     * view is used.
     */
    public void restoreView(NBTTagCompound view) {
        // The filter applies even when the rest of the view waits for rows.
        setFilter(view.func_74762_e("filter"));
        if (!rowsReady) {
            pendingView = view.func_74737_b();
            return;
        }
        // Any change of graph, layout or row count discards the saved camera and refits.
        if (!view.func_74764_b("graph")
                || view.func_74763_f("graph") != patternSignature
                || !view.func_74764_b("layout")
                || view.func_74763_f("layout") != layout.signature()
                || view.func_74762_e("patterns") != rowNodes.size()) {
            focus = null;
            centeringWorkspace = false;
            requestedZoom = Double.NaN;
            positioned = false;
            fitOnFirstOpen();
            projectionDirty = true;
            updateProjection();
            return;
        }
        if (!view.func_74764_b("z")) {
            return;
        }
        var restoredZoom = view.func_74769_h("z");
        var restoredX = view.func_74769_h("x");
        var restoredY = view.func_74769_h("y");
        // A view with non-finite values, or a zoom of zero or below, leaves the camera unchanged.
        if (!Double.isFinite(restoredZoom) || !Double.isFinite(restoredX)
                || !Double.isFinite(restoredY) || restoredZoom <= 0) {
            return;
        }
        positioned = true;
        focus = null;
        centeringWorkspace = false;
        zoom = Math.clamp(restoredZoom, MIN_ZOOM, MAX_ZOOM);
        var compatibility = chartScale(zoom) / markerScale(zoom);
        panX = restoredX * compatibility;
        panY = restoredY * compatibility;
        projectionDirty = true;
        updateProjection();
    }

    /**
     * Radial magnification around the screen centre: 1.29 at the centre, 1.055 at the reference
     * radius, and approaching 0.82 far out. reference is 0.42 of the width or 0.52 of the height,
     * whichever is smaller, and at least 1; for 800 by 600 it is 312 pixels.
     */
    private double lens(double radius) {
        var reference = Math.max(1.0, Math.min(width * 0.42, height * 0.52));
        var r = radius / reference;
        return 0.82 + 0.47 / (1.0 + r * r);
    }

    /**
     * Returns the factor that maps a screen offset back to its unlensed offset, found by bisection.
     */
    private double inverseLens(double x, double y) {
        // Solves r times lens(r) = distance for r. That product only grows with r, so the
        // bisection converges to its single solution, and 28 halvings shrink the bracket by 2^28.
        // The returned factor times the screen offset gives the unlensed offset.
        var distance = Math.hypot(x, y);
        if (distance == 0) {
            return 0.7751937984496123; // 1 / lens(0)
        }
        var lo = 0.0;
        var hi = distance / 0.82; // lens() is never below 0.82
        for (var i = 0; i < 28; i++) {
            var mid = (lo + hi) / 2.0;
            if (mid * lens(mid) < distance) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / (2.0 * distance);
    }

    /**
     * Accumulates wheel input into a target zoom anchored at the cursor; animateZoom approaches it smoothly.
     */
    public void queueZoom(double x, double y, int wheelDelta) {
        // animateZoom first brings the running animation up to now, so the new step starts from
        // the current zoom. Each 120 units count as one notch and smaller deltas as one notch, so
        // a delta of 240 multiplies the target by 1.44. Steps compound on the previous target, not
        // on the current zoom.
        if (wheelDelta == 0) {
            return;
        }
        var now = System.nanoTime();
        animateZoom(now);
        if (Double.isNaN(requestedZoom)) {
            requestedZoom = zoom;
        }

        var scrolls = Math.signum(wheelDelta) * Math.max(1, Math.abs(wheelDelta) / 120.0);
        requestedZoom = Math.clamp(requestedZoom * Math.pow(1.20, scrolls), MIN_ZOOM, MAX_ZOOM);
        zoomAnchorX = x;
        zoomAnchorY = y;
        zoomFrame = now;
    }

    /**
     * Moves the zoom toward the queued target with a frame-rate independent exponential approach.
     */
    void animateZoom(long now) {
        // With a 65 ms time constant, the zoom closes about 63% of the gap in 65 ms at any frame
        // rate. Within 0.0001 of the target it snaps there, and the animation ends.
        if (Double.isNaN(requestedZoom)) {
            return;
        }

        // 65 ms time constant.
        var t = 1.0 - Math.exp(-(now - zoomFrame) / 65_000_000.0);
        zoomFrame = now;
        var next = zoom + (requestedZoom - zoom) * t;
        if (Math.abs(next - requestedZoom) < 0.0001) {
            next = requestedZoom;
            requestedZoom = Double.NaN;
        }
        applyZoom(zoomAnchorX, zoomAnchorY, next);
    }

    /**
     * Sets the zoom while keeping the given screen point fixed.
     */
    private void applyZoom(double x, double y, double next) {
        // The screen point is turned into its unlensed offset L, and the pan is scaled about it.
        // The map point under the cursor sits at L = p·scale + pan, so pan' = L + (pan − L)·ratio
        // keeps it there. Focus and workspace centering stop.
        focus = null;
        centeringWorkspace = false;
        var mx = x - width / 2.0;
        var my = y - height / 2.0;
        var logicalX = mx * inverseLens(mx, my);
        var logicalY = my * inverseLens(mx, my);
        var ratio = chartScale(next) / chartScale(zoom);
        panX = logicalX + (panX - logicalX) * ratio;
        panY = logicalY + (panY - logicalY) * ratio;
        zoom = next;
        projectionDirty = true;
        updateProjection();
    }

    /**
     * Immediate zoom by one factor of 1.2 per event, whatever the size of the delta.
     */
    public void zoom(double x, double y, int wheelDelta) {
        if (wheelDelta == 0) {
            return;
        }
        var next = Math.clamp(zoom * (wheelDelta > 0 ? 1.2 : 1.0 / 1.2), MIN_ZOOM, MAX_ZOOM);
        applyZoom(x, y, next);
    }

    /**
     * The pan moves by the difference of the unlensed positions, so the map point under the cursor
     * follows the cursor despite the lens.
     */
    public void pan(double fromX, double fromY, double toX, double toY) {
        focus = null;
        centeringWorkspace = false;
        fromX -= width / 2.0;
        fromY -= height / 2.0;
        toX -= width / 2.0;
        toY -= height / 2.0;
        var fromLensScale = inverseLens(fromX, fromY);
        var toLensScale = inverseLens(toX, toY);
        panX += toX * toLensScale - fromX * fromLensScale;
        panY += toY * toLensScale - fromY * fromLensScale;
        projectionDirty = true;
        updateProjection();
    }

    /**
     * Converts a screen position into structured-map coordinates using the current view without editing the view.
     */
    MapPoint pointAt(double x, double y) {
        // updateProjection runs first so a running focus animation has already moved the pan; the
        // result inverts projectNode for full-chart coordinates.
        updateProjection();
        var relativeX = x - width / 2.0;
        var relativeY = y - height / 2.0;
        var lensScale = inverseLens(relativeX, relativeY);
        var scale = chartScale(zoom);
        return new MapPoint((relativeX * lensScale - panX) / scale, (relativeY * lensScale - panY) / scale);
    }

    /**
     * Finds a free layout point near the center of the view.
     */
    MapPoint importPoint() {
        // Asks the layout for a free point near the map point under the screen centre.
        return layout.freePointNear(pointAt(width / 2.0, height / 2.0));
    }

    /**
     * Starts centering the view on the chosen workspace point.
     */
    void openWorkspace(MapPoint point) {
        // Setting positioned stops a later first-open fit from overriding the workspace view.
        workspace = point;
        focus = null;
        centeringWorkspace = true;
        positioned = true;
        startFocus();
    }

    @Nullable
    MapPoint workspacePoint() {
        return workspace;
    }

    void clearWorkspace() {
        workspace = null;
        centeringWorkspace = false;
    }

    /**
     * Resolves through byId, so the current node instance is followed; hidden or unknown nodes are
     * ignored.
     */
    public void center(@Nullable Node node) {
        if (node == null || !node.visible || !byId.containsKey(node.id)) {
            return;
        }
        focus = byId.get(node.id);
        centeringWorkspace = false;
        startFocus();
    }

    /**
     * Records the start camera and zooms in to at least 0.97, never out; a pending wheel zoom is
     * dropped.
     */
    private void startFocus() {
        requestedZoom = Double.NaN;
        startX = panX;
        startY = panY;
        startZoom = zoom;
        targetZoom = Math.max(0.97, zoom);
        focusStart = System.nanoTime();
    }

    private void updateProjection() {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Eases with a cubic ease-out, so halfway through the time the camera has covered 87.5% of
        // the way. The target pan puts the symbol's full or compact position at the screen centre,
        // where the lens leaves it in place. At t = 1 the animation ends.
        if (focus != null || centeringWorkspace) {
            var t = Math.clamp((System.nanoTime() - focusStart) / (double) FOCUS_DURATION, 0.0, 1.0);
            var f = 1.0 - Math.pow(1.0 - t, 3.0);
            var scale = chartScale(targetZoom);
            var targetX = centeringWorkspace ? workspace.x() : compact() ? focus.group.symbol.compactX
                    : focus.group.symbol.x;
            var targetY = centeringWorkspace ? workspace.y() : compact() ? focus.group.symbol.compactY
                    : focus.group.symbol.y;
            panX = startX + (-targetX * scale - startX) * f;
            panY = startY + (-targetY * scale - startY) * f;
            zoom = startZoom + (targetZoom - startZoom) * f;
            if (t == 1.0) {
                focus = null;
                centeringWorkspace = false;
            }
            projectionDirty = true;
        }
        if (!projectionDirty) {
            return;
        }

        // Full projection: onScreen is rebuilt from the layout's viewport query, or from
        // compactNodes in compact mode. The query half-extents divide by 0.82 times scale because
        // the lens shrinks offsets by at most that factor, and margin adds room for marker size.
        projectionDirty = false;
        onScreen.clear();
        projectionVersion++;
        var scale = chartScale(zoom);
        var itemScale = markerScale(zoom);
        var margin = 32 + 22 * itemScale;
        Iterable<Node> changed = compact() ? compactNodes
                : layout.inView(
                -panX / scale,
                -panY / scale,
                (width * 0.5 + margin) / (0.82 * scale),
                (height * 0.5 + margin) / (0.82 * scale),
                symbols,
                viewportNodes
        );
        project(changed);
    }

    /**
     * Projects only the given nodes and updates their onScreen membership; used both for partial
     * updates and by the full projection.
     */
    private void project(Iterable<Node> changed) {
        var scale = chartScale(zoom);
        var itemScale = markerScale(zoom);
        for (var node : changed) {
            projectNode(node, scale, itemScale);
            if (intersectsViewport((float) node.screenX, (float) node.screenY, node.outerRadius)) {
                onScreen.add(node);
            } else {
                onScreen.remove(node);
            }
        }
    }

    /**
     * Maps logical to screen coordinates through pan, scale and lens, then sizes the node, with
     * the outer radius capped at 0.37 of its clearance. Example: with item scale 1 at the centre,
     * rawStar is about 1.11 and the size cap 29.9. Clearance 100 at scale 1 allows 37, so outer is
     * 29.9, the star radius 10 and the marker scale 1.11.
     */
    private void projectNode(Node node, double scale, double itemScale) {
        node.projectionVersion = projectionVersion;
        var logicalX = compact() ? node.compactX
                : node.x;
        var logicalY = compact() ? node.compactY
                : node.y;
        var x = logicalX * scale + panX;
        var y = logicalY * scale + panY;
        var lens = lens(Math.hypot(x, y));
        node.screenX = width / 2.0 + x * lens;
        node.screenY = height / 2.0 + y * lens;
        var clearance = compact() ? node.compactClearance
                : node.clearance;
        var rawStar = itemScale * (0.62 + 0.38 * lens);
        var outer = (float) Math.min(0.37 * clearance * scale, Math.max(22, 17 * rawStar + 11));
        node.outerRadius = outer;
        node.starRadius = Math.min(10.0F, outer * 0.87F);
        node.markerScale = (float) Math.min(outer * 0.88 / 17.0, rawStar);
        // detail is 0 up to zoom·lens 0.5 and 1 from 0.93, blending the star into the item marker
        // in between; radius follows whichever is shown.
        node.detail = (float) Math.clamp((zoom * lens - 0.5) / 0.43, 0.0, 1.0);
        node.radius = node.detail == 0 ? node.starRadius
                : node.detail == 1 ? 17 * node.markerScale
                : Math.max(node.starRadius, 17 * node.markerScale);
    }

    /**
     * Projects first so the hit test uses the current animation frame, and returns the group's
     * face rather than the symbol.
     */
    @Nullable
    public Node hit(double x, double y) {
        updateProjection();
        return closest(x, y);
    }

    @Nullable
    private Node closest(double x, double y) {
        // Picks the nearest visible symbol within its radius plus 3 pixels.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return null;
        }
        Node best = null;
        var nearest = Double.POSITIVE_INFINITY;
        for (var node : onScreen) {
            if (!node.visible) {
                continue;
            }
            var dx = node.screenX - x;
            var dy = node.screenY - y;
            var distance = dx * dx + dy * dy;
            double radius = node.radius + 3;
            if (distance < nearest && distance <= radius * radius) {
                nearest = distance;
                best = node;
            }
        }
        return best == null ? null : best.group.face;
    }

    /**
     * Highlights the hovered symbol, or else the selected node's current symbol, together with its
     * neighbours through visible edges and the search matches. Edges are drawn before markers and
     * item icons, so markers cover the line ends. The colour is reset to white at the end.
     */
    public void draw(
            double mouseX,
            double mouseY,
            @Nullable Node selected,
            ToLongFunction<AEKey> stock
    ) {
        updateProjection();
        StarmapSprites.background(width, height);

        Node active = closest(mouseX, mouseY);
        if (active == null && selected != null) {
            active = byId.get(selected.id);
        }
        if (active != null) {
            active = active.group.symbol;
        }
        // lit is reset each frame from matched before the active highlights are added.
        for (var node : onScreen) {
            node.lit = node.matched;
        }
        if (active != null && active.visible) {
            active.lit = true;
            if (compact()) {
                for (var edge : filteredEdges) {
                    if (edge.producer == active) {
                        edge.consumer.lit = true;
                    }
                    if (edge.consumer == active) {
                        edge.producer.lit = true;
                    }
                }
            } else {
                for (var neighbor : active.adjacent.keySet()) {
                    if (edgeVisible(active, neighbor)) {
                        neighbor.lit = true;
                    }
                }
            }
        }
        var highlighted = active;
        StarmapSprites.drawEdges(() -> drawEdges(highlighted));
        StarmapSprites.drawMarkers(this::drawMarkers);

        var mc = Minecraft.func_71410_x();
        for (var node : onScreen) {
            if (node.visible && node.detail > 0) {
                drawItem(mc, node, stock);
            }
        }
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    private boolean intersectsViewport(float x, float y, float halfSize) {
        return intersectsViewport(x - halfSize, y - halfSize, x + halfSize, y + halfSize, width, height);
    }

    /**
     * Edges touching the active symbol are skipped in the first pass and drawn highlighted
     * afterwards, so they end up on top. More than 96 symbols count as dense.
     */
    private void drawEdges(@Nullable Node active) {
        var denseChart = (compact() ? compactNodes.size() : symbols.size()) > 96;
        if (compact()) {
            for (var edge : filteredEdges) {
                if (edge.producer != active && edge.consumer != active) {
                    drawEdge(edge.producer, edge.consumer, false, denseChart);
                }
            }
            if (active != null) {
                for (var edge : filteredEdges) {
                    if (edge.producer == active || edge.consumer == active) {
                        drawEdge(edge.producer, edge.consumer, true, denseChart);
                    }
                }
            }
            return;
        }
        // Each on-screen node is stamped with this pass. An edge whose neighbour is already
        // stamped was drawn from that side, so each pair is drawn once, and edges to off-screen
        // neighbours are drawn from the on-screen end.
        var pass = ++edgePass;
        for (var node : onScreen) {
            if (!node.visible || node == active) {
                continue;
            }
            node.edgePass = pass;
            for (var neighbor : node.adjacent.keySet()) {
                if (neighbor != active && neighbor.edgePass != pass && edgeVisible(node, neighbor)) {
                    drawEdge(node, neighbor, false, denseChart);
                }
            }
        }
        if (active == null || !active.visible) {
            return;
        }
        for (var neighbor : active.adjacent.keySet()) {
            if (edgeVisible(active, neighbor)) {
                drawEdge(active, neighbor, true, denseChart);
            }
        }
    }

    /**
     * Under filter LIVE every adjacency is shown. Otherwise one of the two groups must use the
     * other through inputs of draft patterns for DRAFT, or of non-draft patterns for MATERIAL.
     */
    private boolean edgeVisible(Node a, Node b) {
        return filter == LIVE
                || (filter == DRAFT
                ? a.group.draftInputs.containsKey(b) || b.group.draftInputs.containsKey(a)
                : a.group.liveInputs.containsKey(b) || b.group.liveInputs.containsKey(a));
    }

    /**
     * Draws one dependency edge, dimmed according to chart density and search state.
     */
    private void drawEdge(Node a, Node b, boolean active, boolean denseChart) {
        // Edges with a hidden end, or with neither end on screen, are skipped. In dense charts
        // plain edges fade with map distance, using reach 480/(1+0.035·degree) with degree capped
        // at 32, about 226 at the cap. Highlighted edges in dense charts get sqrt(12/degree) with
        // a floor of 0.4, so degree 48 gives 0.5. During full-mode search, plain edges drop to 55%
        // opacity, never below 0.28.
        if (!a.visible || !b.visible || !onScreen.contains(a) && !onScreen.contains(b)) {
            return;
        }

        var opacity = 1.0F;
        if (denseChart && !active) {
            var dx = compact() ? a.compactX - b.compactX
                    : a.x - b.x;
            var dy = compact() ? a.compactY - b.compactY
                    : a.y - b.y;
            var degree = Math.min(32, Math.max(a.adjacent.size(), b.adjacent.size()));
            var reach = 480.0 / (1.0 + 0.035 * degree);
            opacity = ambientOpacity(dx * dx + dy * dy, reach);
        }

        if (active && denseChart) {
            var selectedDegree = Math.max(a.adjacent.size(), b.adjacent.size());
            opacity = (float) Math.sqrt(12.0 / Math.max(12, selectedDegree));
            opacity = Math.max(0.4F, opacity);
        }
        if (searching() && !compact() && !active) {
            opacity = Math.max(0.28F, opacity * 0.55F);
        }

        // An end outside the last viewport query has stale screen values and is projected now.
        if (a.projectionVersion != projectionVersion) {
            projectNode(a, chartScale(zoom), markerScale(zoom));
        }
        if (b.projectionVersion != projectionVersion) {
            projectNode(b, chartScale(zoom), markerScale(zoom));
        }
        // clip trims the line by both radii and to the viewport; false means nothing is left to
        // draw.
        if (!clippedEdge.clip(a.screenX, a.screenY, b.screenX, b.screenY,
                a.radius, b.radius, width, height)) {
            return;
        }
        // Draft styling is used when either face is a draft.
        StarmapSprites.edge(clippedEdge, a.group.face.draft() || b.group.face.draft(), active, opacity);
    }

    /**
     * The workspace marker shrinks to stay clear of visible markers near it: its radius becomes at
     * most the distance to a marker's centre minus that marker's outer radius.
     */
    private void drawMarkers() {
        if (workspace != null) {
            var scale = chartScale(zoom);
            var offsetX = workspace.x() * scale + panX;
            var offsetY = workspace.y() * scale + panY;
            var lens = lens(Math.hypot(offsetX, offsetY));
            var x = (float) (width / 2.0 + offsetX * lens);
            var y = (float) (height / 2.0 + offsetY * lens);
            var radius = (float) (17 * markerScale(zoom) * (0.62 + 0.38 * lens));
            if (intersectsViewport(x, y, radius)) {
                for (var node : onScreen) {
                    if (!node.visible) {
                        continue;
                    }
                    var dx = x - node.screenX;
                    var dy = y - node.screenY;
                    if (Math.abs(dx) < radius + node.outerRadius && Math.abs(dy) < radius + node.outerRadius) {
                        radius = (float) Math.min(radius, Math.hypot(dx, dy) - node.outerRadius);
                    }
                }
                StarmapSprites.node(x, y, 2 * radius, DRAFT, 1, true);
            }
        }

        // Per symbol, this draws a selection ring, a search ring marking the current match's
        // group, a star fading out and a marker fading in with detail, and a ring when the group
        // has several choices. Unlit symbols drop to 40% opacity during full-mode search.
        var match = byId.get(currentMatch);
        for (var symbol : onScreen) {
            if (!symbol.visible) {
                continue;
            }
            var x = (float) symbol.screenX;
            var y = (float) symbol.screenY;
            if (hasSelection(symbol.group) && intersectsViewport(x, y, symbol.radius + 9)) {
                StarmapSprites.node(x, y, 2 * symbol.outerRadius, MATERIAL, 0.95F, true);
            }
            if (symbol.matched && intersectsViewport(x, y, symbol.outerRadius)) {
                StarmapSprites.searchMatch(x, y, 2 * symbol.outerRadius, match != null && symbol.group == match.group);
            }
            var opacity = searching() && !compact() && !symbol.lit ? 0.4F : 1;
            if (symbol.detail < 1 && intersectsViewport(x, y, symbol.starRadius)) {
                StarmapSprites.star(x, y, 2 * symbol.starRadius, symbol.group.face.id.kind,
                        (1 - symbol.detail) * opacity, symbol.lit);
            }
            if (symbol.group.choices.size() > 1) {
                StarmapSprites.node(x, y, 2 * symbol.outerRadius, symbol.group.face.id.kind, opacity, true);
            }
            if (symbol.detail <= 0 || !intersectsViewport(x, y, 17 * symbol.markerScale)) {
                continue;
            }
            StarmapSprites.node(x, y, 34 * symbol.markerScale, symbol.group.face.id.kind, symbol.detail * opacity,
                    symbol.lit);
        }
    }

    /**
     * Draws the item icon at the marker, scaled by detail, with an amount label right-aligned at
     * its lower right. Material faces show the stock callback's amount, and patterns show their
     * output amount. A +n count for extra choices goes at the upper left.
     */
    private void drawItem(
            Minecraft mc,
            Node symbol,
            ToLongFunction<AEKey> stock
    ) {
        var x = (float) symbol.screenX;
        var y = (float) symbol.screenY;
        var scale = 1.25F * symbol.markerScale * symbol.detail;
        if (intersectsViewport(x, y, 8 * scale)) {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(x, y, -200);
            GlStateManager.func_179152_a(scale, scale, 1);
            // Icons are 16 pixels, so -8 centres them on the translated point.
            AEKeyRendering.drawInGui(mc, -8, -8, symbol.item);
            GlStateManager.func_179121_F();
        }

        var opacity = searching() && !compact() && !symbol.lit ? 0.4F : 1;
        var alpha = (int) (symbol.detail * opacity * 255);
        // Text whose alpha would be under 4 of 255 is skipped.
        if (alpha < 4) {
            return;
        }
        var textScale = Math.min(1.6F, symbol.markerScale);
        var right = x + 0.68F * symbol.outerRadius;
        var top = y + 0.18F * symbol.outerRadius;
        if (right + textScale <= 0 || top >= height || top + (mc.field_71466_p.field_78288_b + 1) * textScale <= 0) {
            return;
        }
        var amount = symbol.group.face.material() ? stock.applyAsLong(symbol.item)
                : symbol.group.face.amount;
        // The label is formatted again only when the amount changes; the Long.MIN_VALUE start
        // value forces the first format.
        if (symbol.labelAmount != amount) {
            symbol.label = "\u00d7" + symbol.item.formatAmount(amount,
                    AmountFormat.SLOT);
            symbol.labelAmount = amount;
        }
        if (symbol.group.choices.size() > 1) {
            var count = "+" + (symbol.group.choices.size() - 1);
            var countScale = Math.min(textScale,
                    0.85F * symbol.outerRadius / mc.field_71466_p.func_78256_a(count));
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(x - 0.65F * symbol.outerRadius,
                    y - 0.65F * symbol.outerRadius, 0);
            GlStateManager.func_179152_a(countScale, countScale, 1);
            mc.field_71466_p.func_175065_a(count, 0, 0, alpha << 24 | 0xaff1ff, true);
            GlStateManager.func_179121_F();
        }
        var labelWidth = mc.field_71466_p.func_78256_a(symbol.label);
        // Text scale is capped so the label is at most 1.36 outer radii wide and 0.53 outer radii
        // tall.
        textScale = Math.min(textScale, Math.min(
                1.36F * symbol.outerRadius / (labelWidth + 1F),
                0.53F * symbol.outerRadius / (mc.field_71466_p.field_78288_b + 1F)
        ));
        if (right - labelWidth * textScale >= width) {
            return;
        }
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(right, top, 0);
        GlStateManager.func_179152_a(textScale, textScale, 1);
        mc.field_71466_p.func_175065_a(symbol.label, -labelWidth, 0, alpha << 24 | 0xffffff, true);
        GlStateManager.func_179121_F();
    }

    record MapPoint(double x, double y) {
    }

    /**
     * key is the definition for patterns, either an AEItemKey or a reference value, and the item
     * key for materials and symbols. occurrence numbers repeated rows of one definition and kind,
     * starting at 0.
     */
    public record NodeId(Object key, int kind, int occurrence) {
    }

    /**
     * Record equality lets the compact edge set drop repeated symbol pairs.
     */
    private record Edge(Node producer, Node consumer) {
    }

    /**
     * One decoded row: definition, primary output, draft flag, recipe inputs, search inputs and
     * outputs, lower-case provider names, and the persisted definition tag whose string becomes
     * the layout name.
     */
    private record Prepared(
            Object definition,
            GenericStack output,
            boolean draft,
            ObjectLinkedOpenHashSet<AEKey> inputs,
            ObjectLinkedOpenHashSet<AEKey> searchInputs,
            ObjectLinkedOpenHashSet<AEKey> searchOutputs,
            ObjectArrayList<String> providers,
            NBTTagCompound order
    ) {
    }

    /**
     * One class serves pattern rows, material placeholders and group symbols, told apart by
     * id.kind. Only symbols are laid out and projected; other nodes reach their positions through
     * their group.
     */
    public static final class Node {
        final NodeId id;
        /**
         * Allocated only for PRODUCT symbols and null otherwise; maps each neighbour symbol to its
         * link count.
         */
        final Reference2IntLinkedOpenHashMap<Node> adjacent;
        private final AEKey item;
        private final long amount;

        double x;
        double y;
        double clearance;
        String layoutName;
        int rowId;
        int layoutId;
        float outerRadius;
        private Links group;
        private AEItemKey fullDefinition;

        private ObjectLinkedOpenHashSet<AEKey> inputs;
        private String ingredients;
        private String products;
        private ObjectArrayList<String> providers;
        private ObjectLinkedOpenHashSet<AEKey> searchInputs;
        private ObjectLinkedOpenHashSet<AEKey> searchOutputs;
        private double compactX, compactY, compactClearance;
        private double screenX, screenY;
        private float radius;
        private float detail;
        private float markerScale;
        private float starRadius;
        /**
         * Index of this row's definition among its group's choices, set by Links.refresh.
         */
        private int choiceIndex;
        private long edgePass;
        private long projectionVersion;
        private boolean visible;
        private boolean lit;
        private boolean matched;
        private long labelAmount = Long.MIN_VALUE;
        private String label = "";

        private Node(NodeId id, AEKey item, long amount) {
            this.id = id;
            this.item = item;
            this.amount = amount;
            this.adjacent = id.kind == PRODUCT ? new Reference2IntLinkedOpenHashMap<>() : null;
        }

        /**
         * Whether this node's group consumes the given symbol as a live or draft input.
         */
        boolean usesInput(Node producer) {
            return group != null
                    && (group.liveInputs.containsKey(producer) || group.draftInputs.containsKey(producer));
        }

        /**
         * Display names are built on first use and cached because the input sets are immutable.
         */
        String ingredients() {
            // Built from the recipe inputs, not from the search inputs.
            if (ingredients == null) {
                ingredients = displayNames(inputs);
            }
            return ingredients;
        }

        String products() {
            // Built from the search outputs; acceptSearch clears it when those change.
            if (products == null) {
                products = displayNames(searchOutputs);
            }
            return products;
        }

        /**
         * Null for materials and symbols. A pattern's key is either the AEItemKey itself or a
         * reference value; in the second case fullDefinition supplies the key once bind or find
         * has set it.
         */
        @Nullable
        public AEItemKey definition() {
            return !material() && id.kind != PRODUCT
                    ? id.key instanceof AEItemKey key ? key : fullDefinition
                    : null;
        }

        public AEKey item() {
            return item;
        }

        public boolean draft() {
            return id.kind() == DRAFT;
        }

        public boolean inactive() {
            return id.kind() == INACTIVE;
        }

        public boolean material() {
            return id.kind() == MATERIAL;
        }

        public boolean visible() {
            return visible;
        }

        /**
         * The shared symbol node that carries this node's layout position.
         */
        Node geometry() {
            return group.symbol;
        }

        int variantCount() {
            return group.choices.size();
        }

        boolean canSwitchVariant() {
            return visible && !inactive() && !material() && variantCount() > 1;
        }

        int variantIndex() {
            return choiceIndex;
        }

        Node variantAt(int index) {
            return group.choices.get(index);
        }

        public long amount() {
            return amount;
        }

        /**
         * The screen position comes from the group symbol, which is what projection updates.
         */
        public double screenX() {
            return group.symbol.screenX;
        }

        public double screenY() {
            return group.symbol.screenY;
        }
    }

    /**
     * Decodes rows, caching parsed keys, outputs and lists so identical tags are parsed only once.
     */
    private static final class RowDecoder {
        /**
         * The caches compare tags with equals, so equal tags in different rows share one result,
         * including the same key-set instances across several Prepared records.
         */
        private final Object2ObjectOpenHashMap<NBTTagCompound, AEKey> ingredientKeys
                = new Object2ObjectOpenHashMap<>();
        private final Object2ObjectOpenHashMap<NBTTagCompound, GenericStack> primaryOutputs
                = new Object2ObjectOpenHashMap<>();
        private final Object2ObjectOpenHashMap<NBTTagList, ObjectLinkedOpenHashSet<AEKey>> keyLists
                = new Object2ObjectOpenHashMap<>();
        private final Object2ObjectOpenHashMap<NBTTagList, ObjectArrayList<String>> providerNames
                = new Object2ObjectOpenHashMap<>();

        private Prepared decode(NBTTagCompound row) {
            // The definition is the "ref" value when the tag passes the "ref" check, and otherwise
            // an AEItemKey read from the tag. A row whose definition or output cannot be read
            // yields null, and callers skip it.
            var persistedDefinition = row.func_74775_l("definition");
            var definition = persistedDefinition.func_186855_b("ref")
                    ? persistedDefinition.func_186857_a("ref")
                    : AEItemKey.fromTag(persistedDefinition);
            var output = primaryOutputs.computeIfAbsent(row.func_74775_l("output"), GenericStack::readTag);
            if (definition == null || output == null) {
                return null;
            }
            var inputTag = row.func_150295_c("inputs", Constants.NBT.TAG_COMPOUND);
            var inputs = keyLists.computeIfAbsent(inputTag, this::readKeys);
            var outputs = keyLists.computeIfAbsent(row.func_150295_c("outputs", Constants.NBT.TAG_COMPOUND), this::readKeys);
            // Without listed outputs the primary output stands in, so output search still has a
            // key.
            if (outputs.isEmpty()) {
                outputs = ObjectLinkedOpenHashSet.of(output.what());
            }
            var searchTag = row.func_150295_c("searchInputs", Constants.NBT.TAG_COMPOUND);
            // Search inputs reuse the recipe input set when no separate list is given or when it
            // equals the input list.
            var searchInputs = row.func_74764_b("searchInputs") && !searchTag.equals(inputTag)
                    ? keyLists.computeIfAbsent(searchTag, this::readKeys) : inputs;
            return new Prepared(definition, output,
                    row.func_74767_n("draft"), inputs, searchInputs, outputs,
                    providerNames.computeIfAbsent(row.func_150295_c("providers", Constants.NBT.TAG_STRING), this::readProviderNames),
                    persistedDefinition);
        }

        /**
         * Lower-casing here lets the lower-case provider query match regardless of case.
         */
        private ObjectArrayList<String> readProviderNames(NBTTagList names) {
            var result = new ObjectArrayList<String>(names.func_74745_c());
            for (var i = 0; i < names.func_74745_c(); i++) {
                result.add(names.func_150307_f(i).toLowerCase(Locale.ROOT));
            }
            return result;
        }

        /**
         * Unreadable entries are dropped; the linked set keeps list order and drops duplicates.
         */
        private ObjectLinkedOpenHashSet<AEKey> readKeys(NBTTagList list) {
            var result = new ObjectLinkedOpenHashSet<AEKey>();
            for (var i = 0; i < list.func_74745_c(); i++) {
                var key = ingredientKeys.computeIfAbsent(list.func_150305_b(i), AEKey::fromTagGeneric);
                if (key != null) {
                    result.add(key);
                }
            }
            return result;
        }
    }

    /**
     * Everything attached to one item key: its symbol, active producers and consumers, and all
     * rows including inactive and material ones. It also holds the distinct visible active
     * definitions as choices, the per-symbol live and draft input counts kept by dependency, the
     * number of draft consumers, and the face that draws the symbol.
     */
    private static final class Links {
        final ReferenceLinkedOpenHashSet<Node> producers = new ReferenceLinkedOpenHashSet<>();
        final ReferenceLinkedOpenHashSet<Node> consumers = new ReferenceLinkedOpenHashSet<>();
        final Node symbol;
        final ReferenceLinkedOpenHashSet<Node> rows = new ReferenceLinkedOpenHashSet<>();
        final Object2IntOpenHashMap<NodeId> choiceNumbers = new Object2IntOpenHashMap<>();
        final ObjectArrayList<Node> choices = new ObjectArrayList<>();
        final Reference2IntLinkedOpenHashMap<Node> liveInputs = new Reference2IntLinkedOpenHashMap<>();
        final Reference2IntLinkedOpenHashMap<Node> draftInputs = new Reference2IntLinkedOpenHashMap<>();
        int draftConsumers;
        Node material;
        Node face;
        Node preferred;

        Links(AEKey key) {
            symbol = new Node(new NodeId(key, PRODUCT, 0), key, 0);
            symbol.group = this;
            // The symbol's layout name is the key's tag as a string.
            symbol.layoutName = key.toTagGeneric().toString();
        }

        /**
         * Recomputes choices, face and match flag from visible rows. choiceNumbers stores index +
         * 1, so the default 0 means unseen: rows A, a repeat of A, then B give A and its repeat
         * index 0 and B index 1. The face is the first row with the highest priority, and the
         * symbol is visible only with at least one visible row.
         */
        void refresh() {
            choices.clear();
            choiceNumbers.clear();
            face = null;
            symbol.matched = false;
            for (var row : rows) {
                if (!row.visible) {
                    continue;
                }
                if (!row.material() && !row.inactive()) {
                    var key = row.id.occurrence == 0 ? row.id
                            : new NodeId(row.id.key, row.id.kind, 0);
                    var number = choiceNumbers.putIfAbsent(key, choices.size() + 1);
                    row.choiceIndex = number == 0 ? choices.size() : number - 1;
                    if (number == 0) {
                        choices.add(row);
                    }
                }
                if (face == null || priority(row) > priority(face)) {
                    face = row;
                }
                symbol.matched |= row.matched;
            }
            symbol.visible = face != null;
        }

        /**
         * Inactive rows score 0 and materials 1. Active patterns score 2, plus 1 for non-draft, 2
         * if matched and 4 if preferred, so a preferred unmatched draft at 6 beats a matched
         * non-draft at 5.
         */
        private int priority(Node pattern) {
            if (pattern.inactive()) {
                return 0;
            }
            if (pattern.material()) {
                return 1;
            }
            return 2 + (pattern.draft() ? 0 : 1)
                    + (pattern.matched ? 2 : 0)
                    + (pattern == preferred ? 4 : 0);
        }
    }
}
