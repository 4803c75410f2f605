/*
 * Runs the dispatcher's starmap window on both sides. On the server it pages pattern rows from the
 * grid's StarmapGrid index and the device's drafts to the player, and it carries out the player's
 * editing commands. On the client it rebuilds those pages into StarmapSessionRows and queues every
 * other message for the GUI. A session starts in broadcastChanges, which picks a random nonzero
 * connection id and sends "session"; every later update and command carries that id and is dropped
 * when it differs. Rows flow only after the client's "snapshot" command, and edit commands are
 * accepted only while the client echoes the current editorToken.
 */
package ae2.container.me.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.IGrid;
import ae2.api.networking.IManagedGridNode;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.container.GuiIds;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.container.me.patternencode.ContainerProviderSelection;
import ae2.container.me.patternencode.PatternProviderUploadService;
import ae2.container.me.patternencode.ProviderSelectionSession;
import ae2.container.slot.FakeSlot;
import ae2.core.AELog;
import ae2.core.network.StarmapWindowMessage;
import ae2.core.network.clientbound.StarmapUpdatePacket;
import ae2.core.network.serverbound.StarmapCommandPacket;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.Grid;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.CraftingService;
import ae2.starmap.StarmapGrid;
import ae2.starmap.StarmapWire;
import ae2.tile.crafting.TilePatternStarmapDispatcher;
import ae2.util.ConfigGuiInventory;
import ae2.util.ConfigInventory;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client and server side of the dispatcher's starmap workspace.
 *
 * <p>The client submits neutral encoder forms; the server re-encodes and validates them itself before acting on
 * them.</p>
 */
public final class ContainerStarmap extends ContainerProviderSelection
        implements StarmapGrid.EditListener {

    /**
     * Rebuilds window messages that arrive split into frames; it is built with this container's
     * side flag.
     */
    public final StarmapWindowMessage.Assembler incomingStarmap;
    private final TilePatternStarmapDispatcher device;
    /**
     * Performs the grid-side work for this container: extract, replace, upload, take, target
     * lookup and blank pattern withdrawal and return.
     */
    private final StarmapTransfers transfers;
    /**
     * Two marker stacks, overstacking allowed, shown as fake slots for the replace target (index
     * 0) and its replacement (index 1), and passed to StarmapBatchModifier on "modifySelection".
     */
    private final ConfigGuiInventory replaceMarks = ConfigInventory.configStacks(2)
            .allowOverstacking(true).build().createGuiWrapper();
    /**
     * Frames of the current row page waiting to be sent to the player.
     */
    private final ObjectArrayFIFOQueue<StarmapWindowMessage> frames = new ObjectArrayFIFOQueue<>();
    /**
     * Cached display rows of this dispatcher's drafts.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, NBTTagCompound> draftRows =
            new Object2ObjectOpenHashMap<>();
    /**
     * Live pattern edits, old definition to new one.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, AEItemKey> editedLive = new Object2ObjectOpenHashMap<>();
    /**
     * Edits of this device's own drafts, old definition to new one; patternEdited fills it, and
     * synchronizeRows clears it once a draft version change has been collected.
     */
    private final Object2ObjectOpenHashMap<AEItemKey, AEItemKey> editedDrafts =
            new Object2ObjectOpenHashMap<>();
    /**
     * Frames of the variant-item message being sent; broadcastChanges drains at most four per
     * tick.
     */
    private final ObjectArrayFIFOQueue<StarmapWindowMessage> variantFrames =
            new ObjectArrayFIFOQueue<>();
    /**
     * Client-side events waiting to be polled by the GUI.
     */
    private final ObjectArrayFIFOQueue<NBTTagCompound> clientEvents = new ObjectArrayFIFOQueue<>();
    /**
     * Zero means no session. The server draws a value in [1, Long.MAX_VALUE) and the client copies
     * it from "session"; any update or command carrying another value is ignored.
     */
    private long connection;
    /**
     * Raised each time an editor opens or closes and on every new server session, which makes
     * commands from an older editor fail the token check; the client copies it from "editor"
     * events.
     */
    private long editorToken;
    /**
     * Server: the grid this container listens to for pattern edits; when activeGrid() no longer
     * returns it, a new session starts.
     */
    private IGrid observedGrid;
    /**
     * The crafting, index, names and draft revisions as of the last sync; Long.MIN_VALUE means
     * nothing sent yet or no grid, and a mismatch with the current value triggers the next sync.
     */
    private long sentCrafting = Long.MIN_VALUE;
    private long sentIndex = Long.MIN_VALUE;
    private long sentNames = Long.MIN_VALUE;
    private long sentDrafts = Long.MIN_VALUE;
    /**
     * Pages of the batch being sent, with nextPage the next one to frame; an empty list means no
     * batch is in flight, which is the condition for starting a new one.
     */
    private List<NBTTagList> outgoing = ObjectLists.emptyList();
    private int nextPage;
    /**
     * Incremented for each batch and written into its begin, page and end messages so the client
     * can match them.
     */
    private int outgoingBatch;
    /**
     * Server: whether the client wants search data; set by the snapshot argument or a later
     * "search" command.
     */
    private boolean searchEnabled;
    /**
     * Set when search is enabled after opening; a search-only batch starts once no other batch is
     * in flight.
     */
    private boolean searchPending;
    /**
     * Whether the batch being sent is search-only, and whether its pages carry search data.
     */
    private boolean outgoingSearch;
    private boolean outgoingSearchIncluded;
    /**
     * Client: the same two flags as read from the current "begin" message.
     */
    private boolean receivingSearch;
    private boolean receivingSearchIncluded;
    /**
     * Client: merged search rows waiting for takeSearchUpdates; null when none are waiting.
     */
    private List<NBTTagCompound> searchUpdates;
    private boolean searchLoaded;
    /**
     * Client: the mirror of the rows. Server: the rows the client is taken to hold, used to
     * compute patches and to resolve row ids in commands.
     */
    private StarmapSessionRows sessionRows = new StarmapSessionRows();
    /**
     * Client: the draft version the mirror reflects; sent in the snapshot request so the server
     * can skip resending drafts.
     */
    private long clientDraftVersion;
    /**
     * Server: the draft version the client reported and whether it reported one at all.
     */
    private long requestedDraftVersion;
    private boolean requestedDrafts;
    /**
     * Server: true when the client's cached drafts match the device, so collectDraftChanges adds
     * no draft rows.
     */
    private boolean reuseDrafts;
    /**
     * Server: the next sync sends every index page and every draft row; cleared at the end of
     * synchronizeRows.
     */
    private boolean fullSync;
    /**
     * Server: true from session start until the first "snapshot" command; broadcastChanges sends
     * nothing else meanwhile.
     */
    private boolean awaitingBaseline;
    /**
     * Server: the next sync is the first of this session and is patched against the client's
     * baseline when there is one.
     */
    private boolean openingSnapshot;
    /**
     * Server: whether the client offered a cached revision (and a grid existed); baselineRevision
     * is that revision.
     */
    private boolean hasBaseline;
    private long baselineRevision;
    /**
     * Client: the index revision the mirror reflects; a patch whose base differs forces a resync.
     */
    private long clientRevision;
    /**
     * Serial number of the grid from "session", or -1 when it is not a Grid.
     */
    private int networkId = -1;
    private boolean newSession;
    /**
     * Row ids whose variant items the client asked for, at most 36; nextVariant is the next one to
     * send, and setting it to the length cancels the rest.
     */
    private int[] variantRequests = new int[0];
    private int nextVariant;
    /**
     * Client: block list from the last manifest; receivingBlocks and baselineBlocks hold the
     * blocks named by the current batch and by the client's snapshot request.
     */
    private int[] clientBlocks = new int[0];
    private int[] receivingBlocks;
    private int[] baselineBlocks;
    /**
     * Client: the current batch is an opening batch, so a cached graph is reconciled instead of
     * patched.
     */
    private boolean fullReset;
    /**
     * Client: the current batch asks for the cached session rows to be dropped before applying.
     */
    private boolean clearDrafts;
    /**
     * Client: true once a full batch or "ready" has brought the mirror up to date; a new
     * non-search batch or a resync request clears it.
     */
    private boolean snapshotComplete;
    /**
     * Client: a resync has been requested and no accepted "begin" has arrived since; stops
     * duplicate requests.
     */
    private boolean resyncing;
    /**
     * Client: values from "begin" held until "end" completes the batch.
     */
    private long incomingDraftVersion;
    private int[] incomingManifest;
    /**
     * Server: the index rows standing in for the client's cache after an opening patch;
     * materializeServerRows applies them once, on demand.
     */
    private List<NBTTagCompound> serverBaseline;
    private boolean receivingFull;
    /**
     * Client: whether any full rows set is in place; read through graphReady.
     */
    private boolean receivedSnapshot;
    /**
     * Server: kind of the open editor ("live", "readonly", "draft", "material" or "unsaved"),
     * empty when none.
     */
    private String origin = "";
    /**
     * Server: definition of the pattern the editor was opened from, null for new forms.
     */
    private AEItemKey original;
    /**
     * Server: the form the editor was opened with; edits equal to it are treated as unchanged, and
     * null means no editor is open.
     */
    private StarmapPatternForm baseline;
    /**
     * Server: the encoded pattern the provider chooser is open for, null when closed; chooserCopy
     * records whether it is an independent copy.
     */
    private Encoded chooserPattern;
    private boolean chooserCopy;
    /**
     * Counter of provider chooser openings; the client copies it from "targets" and echoes it so a
     * late "closeTargets" cannot close a newer chooser.
     */
    private long targetGeneration;
    /**
     * Sources holding the open live pattern, split into writable and read-only; the server
     * refreshes them and the client echoes them on "confirm".
     */
    private int writableCount;
    private int readOnlyCount;
    /**
     * Server: whether the editor may save a copy instead of changing the original; true only while
     * every known source is read-only.
     */
    private boolean allowIndependentCopy;
    /**
     * Server: world time of the next recount of the open pattern's sources.
     */
    private long nextSourceCheck;
    /**
     * Client: changes collected for the graph view since the last poll; null until
     * startGraphUpdates or a cached snapshot request.
     */
    private StarmapSessionRows.PendingChanges pendingGraph;
    /**
     * Client: the dispatcher's identity from "session".
     */
    private UUID clientDevice;
    /**
     * Client: the batch being received, null between batches.
     */
    private StarmapWire.Batch incomingBatch;
    /**
     * Client-side display toggle, true by default; only flipped and read back here.
     */
    private boolean mergeProcessingInputs = true;

    /**
     * Sets up both sides; the provider host is installed before the provider selection actions are
     * registered.
     */
    public ContainerStarmap(InventoryPlayer inventory, TilePatternStarmapDispatcher device) {
        super(GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER, inventory, device, true);
        this.device = device;
        this.incomingStarmap = new StarmapWindowMessage.Assembler(isClientSide());
        this.transfers = new StarmapTransfers(this);
        this.initProviderSelection(new DispatcherProviderHost());
        this.registerProviderSelectionActions();
        this.addSlot(new FakeSlot(this.replaceMarks, 0, 0, 0),
                ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET);
        this.addSlot(new FakeSlot(this.replaceMarks, 1, 0, 0),
                ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_WITH);
    }

    /**
     * Builds a message carrying only its "event" name; every update and event here starts from it.
     */
    private static NBTTagCompound message(String event) {
        var result = new NBTTagCompound();
        result.func_74778_a("event", event);
        return result;
    }

    /**
     * True when the grid index holds a live pattern with this definition.
     */
    private static boolean known(StarmapGrid index, AEItemKey key) {
        return index.find(key) != null;
    }

    /**
     * Whether the searchable rows have been loaded on the client.
     */
    public boolean searchLoaded() {
        return searchLoaded;
    }

    /**
     * Returns and clears the search rows received since the last call.
     */
    @Nullable
    public List<NBTTagCompound> takeSearchUpdates() {
        // Hands the list to the caller; later calls return null until another search batch ends.
        List<NBTTagCompound> result = searchUpdates;
        searchUpdates = null;
        return result;
    }

    /**
     * Asks the server for search data; the server acts only the first time per session.
     */
    public void requestSearch() {
        sendCommand("search", new NBTTagCompound());
    }

    public long clientDraftVersion() {
        return clientDraftVersion;
    }

    public int[] clientBlocks() {
        return clientBlocks;
    }

    /**
     * Applies the deferred opening baseline and the cached draft rows to the session rows, once.
     */
    private void materializeServerRows() {
        if (serverBaseline != null) {
            sessionRows.apply(true, serverBaseline);
            if (!draftRows.isEmpty()) {
                sessionRows.apply(false, new ObjectArrayList<>(draftRows.values()));
            }
            serverBaseline = null;
        }
    }

    public boolean snapshotComplete() {
        return snapshotComplete;
    }

    /**
     * Returns whether a "session" message has arrived since the last call, and clears the flag.
     */
    public boolean takeNewSession() {
        boolean result = newSession;
        newSession = false;
        return result;
    }

    public int networkId() {
        return networkId;
    }

    public long clientRevision() {
        return clientRevision;
    }

    public StarmapSessionRows sessionRows() {
        return sessionRows;
    }

    /**
     * Opens the client mirror. A cached graph sends its revision, blocks and optionally its draft version so the
     * server can answer with a patch instead of the full rows.
     */
    public void requestSnapshot(@Nullable StarmapSessionRows cached, long revision, int[] blocks,
                                boolean drafts, long draftVersion, boolean search) {
        // With a cache, the revision, draft version and blocks are stored locally before the
        // request goes out, so the server's "begin" base can be checked on arrival; for example a
        // cache at revision 12 yields a patch batch whose base is 12.
        var request = new NBTTagCompound();
        request.func_74757_a("search", search);
        // Set from the request flag before any rows arrive.
        searchLoaded = search;
        sessionRows = cached != null ? cached : new StarmapSessionRows();
        // A cached graph gets a change collector at once; without one the graph must call
        // startGraphUpdates.
        pendingGraph = cached == null ? null : new StarmapSessionRows.PendingChanges();
        if (cached != null) {
            receivedSnapshot = true;
            clientRevision = revision;
            clientDraftVersion = draftVersion;
            request.func_74772_a("revision", revision);
            request.func_74783_a("blocks", blocks);
            clientBlocks = blocks;
            // Leaving out draftVersion makes the server send draft rows without offering reuse.
            if (drafts) {
                request.func_74772_a("draftVersion", draftVersion);
            }
        }
        sendCommand("snapshot", request);
    }

    public boolean mergeProcessingInputs() {
        return mergeProcessingInputs;
    }

    /**
     * Flips the client-side display setting; nothing is sent to the server.
     */
    public void toggleProcessingMerge() {
        mergeProcessingInputs = !mergeProcessingInputs;
    }

    public List<NBTTagCompound> rows() {
        return sessionRows.rows();
    }

    @Nullable
    public List<NBTTagCompound> incomingRows() {
        return incomingBatch == null ? null : incomingBatch.rows();
    }

    public boolean graphReady() {
        return receivedSnapshot;
    }

    public long graphRevision() {
        return sessionRows.revision();
    }

    /**
     * Starts a fresh change collector and returns a Change built from an empty list and all
     * current rows, so the caller can start from the whole graph and then poll.
     */
    public StarmapSessionRows.Change startGraphUpdates() {
        pendingGraph = new StarmapSessionRows.PendingChanges();
        return new StarmapSessionRows.Change(ObjectLists.emptyList(), rows());
    }

    /**
     * Drains the graph changes collected since the last poll.
     */
    @Nullable
    public StarmapSessionRows.Change pollGraphUpdates() {
        // Needs pendingGraph set by startGraphUpdates or a cached requestSnapshot.
        return pendingGraph.drain();
    }

    /**
     * Applies received rows and records the resulting change for the graph.
     */
    private void applyClientRows(boolean full, List<NBTTagCompound> changes) {
        // The third argument is false during an opening reconcile; a change is recorded only when
        // apply moved the revision.
        long revision = sessionRows.revision();
        sessionRows.apply(full, changes, !fullReset);
        if (full) {
            receivedSnapshot = true;
        }
        if (pendingGraph != null && sessionRows.revision() != revision) {
            pendingGraph.add(sessionRows.lastChange());
        }
    }

    @Nullable
    public UUID deviceId() {
        return clientDevice;
    }

    /**
     * Returns the next queued event, keeping the editor token, target generation and source counts current.
     */
    @Nullable
    public NBTTagCompound pollEvent() {
        // Returns null when nothing is queued.
        if (this.clientEvents.isEmpty()) {
            return null;
        }
        var event = this.clientEvents.dequeue();
        // Token and generation are stored before the GUI sees the event, so its next commands
        // carry the current values.
        switch (event.func_74779_i("event")) {
            case "editor" -> this.editorToken = event.func_74763_f("editor");
            case "targets" -> this.targetGeneration = event.func_74763_f("generation");
        }
        // Both "editor" and "counts" carry source counts, which a later "confirm" echoes back.
        if ("editor".equals(event.func_74779_i("event")) || "counts".equals(event.func_74779_i("event"))) {
            this.writableCount = event.func_74762_e("writable");
            this.readOnlyCount = event.func_74762_e("readonly");
        }
        return event;
    }

    /**
     * Sends one user command tagged with the current connection, editor token and target generation.
     */
    public void sendCommand(String action, NBTTagCompound args) {
        // Does nothing on the server or before a session exists.
        if (!this.isClientSide() || this.connection == 0L) {
            return;
        }
        // Works on a copy so the caller's tag is not changed.
        var tag = args.func_74737_b();
        tag.func_74778_a("action", action);
        tag.func_74772_a("connection", this.connection);
        tag.func_74772_a("editor", this.editorToken);
        tag.func_74772_a("generation", this.targetGeneration);
        // The server recounts the sources on confirm and refuses when they differ from the counts
        // the client saw.
        if (action.equals("confirm")) {
            tag.func_74768_a("expectedWritable", this.writableCount);
            tag.func_74768_a("expectedReadonly", this.readOnlyCount);
        }
        StarmapCommandPacket.send(this.field_75152_c, tag);
    }

    /**
     * Validates and applies one update on the client. Rows are applied only once a whole batch has arrived; protocol
     * problems request a resync.
     */
    public void receiveUpdate(NBTTagCompound update) {
        if (!this.isClientSide()) {
            return;
        }
        var event = update.func_74779_i("event");
        // A second "session" means the server restarted it: queued events are dropped and "reset"
        // is queued for the GUI, while the cached rows stay in sessionRows.
        if (event.equals("session")) {
            if (this.connection != 0L) {
                this.clientEvents.clear();
                this.clientEvents.enqueue(message("reset"));
            }
            this.connection = update.func_74763_f("connection");
            this.clientDevice = update.func_186857_a("device");
            this.networkId = update.func_74762_e("network");
            this.newSession = true;
            this.receivedSnapshot = false;
            this.snapshotComplete = false;
            this.searchUpdates = null;
            this.searchLoaded = false;
            this.pendingGraph = null;
            this.editorToken = 0L;
            this.targetGeneration = 0L;
            this.incomingBatch = null;
            this.resyncing = false;
            return;
        }
        // Every update other than "session" must carry the current connection.
        if (update.func_74763_f("connection") != this.connection || this.connection == 0L) {
            return;
        }
        switch (event) {
            // Only a non-search batch clears snapshotComplete.
            case "begin" -> {
                this.receivingSearch = update.func_74767_n("searchOnly");
                this.receivingSearchIncluded = update.func_74767_n("searchIncluded");
                if (!this.receivingSearch) {
                    this.snapshotComplete = false;
                }
                this.receivingFull = update.func_74767_n("full");
                // A patch is refused while a resync is pending, while a batch is open, or when its
                // base is not the mirror's revision; for example a client at revision 40 receiving
                // base 38 asks for a resync.
                if (!this.receivingFull && (this.resyncing || this.incomingBatch != null
                        || this.clientRevision != update.func_74763_f("base"))) {
                    this.requestResync();
                    return;
                }
                this.resyncing = false;
                this.incomingBatch = new StarmapWire.Batch(update);
                this.incomingDraftVersion = update.func_74763_f("draftVersion");
                this.clearDrafts = update.func_74767_n("clearDrafts");
                this.fullReset = update.func_74767_n("opening");
                this.incomingManifest = update.func_74764_b("manifest") ? update.func_74759_k("manifest") : null;
                this.receivingBlocks = update.func_74764_b("blocks") ? update.func_74759_k("blocks") : null;
            }
            // Pages outside an open batch are dropped.
            case "page" -> {
                if (this.incomingBatch != null) {
                    this.incomingBatch.accept(update);
                }
            }
            case "end" -> {
                // An "end" for another batch is ignored.
                if (this.incomingBatch == null || !this.incomingBatch.matches(update)) {
                    return;
                }
                var batch = this.incomingBatch;
                // The batch is detached before the check, so a failed batch is never left open.
                this.incomingBatch = null;
                if (!batch.complete(update)) {
                    this.requestResync();
                    return;
                }
                // Search rows are merged and returned before the revision and draft version are
                // touched.
                if (this.receivingSearch) {
                    this.searchUpdates = this.sessionRows.mergeSearch(batch.rows());
                    this.searchLoaded = true;
                    return;
                }
                // Drops the rows named by removeSessionRows(true) and records that change for the
                // graph.
                if (this.clearDrafts && this.pendingGraph != null) {
                    this.pendingGraph.add(this.sessionRows.removeSessionRows(true));
                }
                // An opening batch over a cached graph is reconciled against the cache and applied
                // as corrections instead of as received.
                if (this.fullReset && this.pendingGraph != null) {
                    var corrections = this.sessionRows.reconcile(batch.rows(), this.receivingFull,
                            this.receivingBlocks);
                    this.applyClientRows(false, corrections);
                } else {
                    this.applyClientRows(this.receivingFull, batch.rows());
                }
                if (this.incomingManifest != null) {
                    this.clientBlocks = this.incomingManifest;
                }
                // The revision is taken from "end", which the server stamps after the batch was
                // built.
                this.clientDraftVersion = this.incomingDraftVersion;
                this.clientRevision = update.func_74763_f("revision");
                this.receivedSnapshot = true;
                this.snapshotComplete = true;
                if (this.receivingSearchIncluded) {
                    this.searchLoaded = true;
                }
                this.fullReset = false;
            }
            // "ready" means there is nothing to transfer; the base is still checked, and a
            // mismatch asks for a resync even while one is pending.
            case "ready" -> {
                if (this.incomingBatch != null
                        || this.clientRevision != update.func_74763_f("base")) {
                    this.requestResync();
                    return;
                }
                // A "ready" that does not match a pending resync request is skipped.
                if (this.resyncing) {
                    return;
                }
                this.clientDraftVersion = update.func_74763_f("draftVersion");
                this.snapshotComplete = true;
                this.receivedSnapshot = true;
                this.clientRevision = update.func_74763_f("revision");
            }
            // Every other event goes to the GUI via pollEvent.
            default -> this.clientEvents.enqueue(update);
        }
    }

    /**
     * Server side a "resync" restarts as an opening full sync; the flag sends the command only
     * once until a new "begin" is accepted.
     */
    private void requestResync() {
        this.incomingBatch = null;
        this.snapshotComplete = false;
        if (!this.resyncing) {
            this.resyncing = true;
            this.sendCommand("resync", new NBTTagCompound());
        }
    }

    /**
     * Sends one update; a message too large for a packet is replaced by a notice.
     */
    private void send(NBTTagCompound tag) {
        // Server only, since the player is cast to EntityPlayerMP; the connection is stamped so
        // the client accepts the message.
        tag.func_74772_a("connection", this.connection);
        try {
            StarmapUpdatePacket.send((EntityPlayerMP) this.getPlayer(), this.field_75152_c, tag);
        } catch (IndexOutOfBoundsException tooLarge) {
            var warning = message("notice");
            warning.func_74778_a("key", "gui.ae2.Starmap.detailTooLarge");
            warning.func_74772_a("connection", this.connection);
            StarmapUpdatePacket.send((EntityPlayerMP) this.getPlayer(), this.field_75152_c, warning);
        }
    }

    @Nullable
    private IGrid activeGrid() {
        // Null while the node is inactive; comparing the result with observedGrid detects going
        // offline or moving to another grid.
        IManagedGridNode node = this.device.getMainNode();
        return node.isActive() ? node.getGrid() : null;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Works only on the server, while this container is the player's open one and has
        // listeners.
        if (!this.isServerSide() || !this.isValidContainer() || this.getPlayer().field_71070_bA != this
                || this.field_75149_d.isEmpty()) {
            return;
        }

        var grid = this.activeGrid();
        // A first call, a grid change, or going offline starts a new session.
        if (this.connection == 0L || this.observedGrid != grid) {
            boolean initial = this.connection == 0L;
            // The edit listener moves with the grid so patternEdited hears only the observed one.
            if (this.observedGrid != null) {
                this.observedGrid.getService(StarmapGrid.class).removeEditListener(this);
            }
            this.observedGrid = grid;
            if (grid != null) {
                grid.getService(StarmapGrid.class).addEditListener(this);
            }
            // All transfer and editor state of the old connection is dropped; the raised
            // editorToken makes old editor commands stale.
            this.outgoing = ObjectLists.emptyList();
            this.nextPage = 0;
            this.frames.clear();
            this.variantFrames.clear();
            // Cancels pending variant requests without discarding the array.
            this.nextVariant = this.variantRequests.length;
            this.connection = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
            this.editorToken++;
            this.origin = "";
            this.original = null;
            this.baseline = null;
            this.chooserPattern = null;
            this.sentDrafts = Long.MIN_VALUE;
            this.fullSync = true;
            this.openingSnapshot = true;
            this.awaitingBaseline = true;
            this.hasBaseline = false;
            this.serverBaseline = null;
            this.draftRows.clear();
            this.editedLive.clear();
            this.editedDrafts.clear();
            this.requestedDrafts = false;
            this.outgoingSearch = false;
            this.searchPending = false;
            this.searchEnabled = false;
            // Announce the new session to the client.
            var hello = message("session");
            hello.func_186854_a("device", this.device.identity());
            // The client gets -1 when the grid is not a concrete Grid.
            hello.func_74768_a("network", grid instanceof Grid concrete ? concrete.getSerialNumber() : -1);
            this.send(hello);
            // The saved view goes out only with the first session of this container, not after
            // grid changes.
            if (initial) {
                var view = message("view");
                view.func_74782_a("view", this.readView());
                this.send(view);
            }
        }
        // Nothing else is sent until the client's "snapshot" command arrives.
        if (this.awaitingBaseline) {
            return;
        }
        // Keeps the open provider chooser updated each tick.
        if (this.chooserPattern != null) {
            this.providerSelectionSession.onBroadcastChanges();
        }
        // Long.MIN_VALUE stands for "no grid", so going offline counts as a change.
        long crafting = grid == null ? Long.MIN_VALUE : grid.getCraftingService().getCraftablesVersion();
        var index = grid == null ? null : grid.getService(StarmapGrid.class);
        // Rows are synchronized again only after the previous batch has been sent and a revision changed.
        if (this.outgoing.isEmpty() && (this.openingSnapshot || crafting != this.sentCrafting
                || this.device.draftVersion() != this.sentDrafts
                || index != null && index.namesRevision() != this.sentNames)
                && (index == null || index.prepare(this.getPlayer().field_70170_p.func_82737_E()))) {
            // Done only when prepare succeeded; brings the index in line with this device before
            // rows are collected.
            if (index != null) {
                index.reconcileDevice(this.device);
            }
            this.synchronizeRows(index);
            this.openingSnapshot = false;
            this.sentCrafting = crafting;
            // The sent revisions are taken after synchronizeRows, and endBatch later stamps
            // sentIndex as the batch revision.
            this.sentIndex = index == null ? Long.MIN_VALUE : index.revision();
            this.sentNames = index == null ? Long.MIN_VALUE : index.namesRevision();
            this.sentDrafts = this.device.draftVersion();
        }
        // A pending search waits until no batch is in flight and the index is prepared.
        if (this.searchPending && this.outgoing.isEmpty() && index != null
                && index.prepare(this.getPlayer().field_70170_p.func_82737_E())) {
            this.startSearch(index);
        }

        // Sends at most eight frames per tick; each page is built and split into frames only when
        // the previous one is used up. For example three pages of four frames each take 8 frames
        // in one tick and 4 in the next, and "end" follows the last frame.
        for (int budget = 8; budget > 0 && (!this.frames.isEmpty() || this.nextPage < this.outgoing.size());
                budget--) {
            if (this.frames.isEmpty()) {
                var page = message("page");
                page.func_74772_a("connection", this.connection);
                page.func_74768_a("batch", this.outgoingBatch);
                page.func_74768_a("page", this.nextPage);
                StarmapWire.writePage(page, this.outgoing.get(this.nextPage++),
                        this.outgoingSearchIncluded, this.outgoingSearch);
                StarmapWindowMessage.send(this.field_75152_c, page, this.frames::enqueue);
            }
            StarmapUpdatePacket.sendFrame((EntityPlayerMP) this.getPlayer(), this.frames.dequeue());
            // After the last frame of the last page the batch is ended and outgoing emptied, which
            // allows the next sync.
            if (this.frames.isEmpty() && this.nextPage == this.outgoing.size()) {
                this.endBatch(this.sentIndex);
                this.outgoing = ObjectLists.emptyList();
            }
        }
        // Requested variant items are sent a few frames per tick.
        for (int budget = 4; budget > 0 && (!this.variantFrames.isEmpty()
                || this.nextVariant < this.variantRequests.length); budget--) {
            // Rows no longer active are skipped, yet each skip still uses one unit of the budget.
            if (this.variantFrames.isEmpty()) {
                var row = this.sessionRows.activeRow(this.variantRequests[this.nextVariant++]);
                if (row == null) {
                    continue;
                }
                var item = message("variantItem");
                item.func_74772_a("connection", this.connection);
                // Row id and reference are copied so the client can match the item to its row.
                StarmapWire.copyReference(row, item);
                item.func_74782_a("definition", row.func_74775_l("definition"));
                try {
                    StarmapWindowMessage.send(this.field_75152_c, item, this.variantFrames::enqueue);
                } catch (IndexOutOfBoundsException tooLarge) {
                    this.notice("detailTooLarge");
                    continue;
                }
            }
            StarmapUpdatePacket.sendFrame((EntityPlayerMP) this.getPlayer(), this.variantFrames.dequeue());
        }
        // Recheck the source counts of the open live pattern every 10 ticks.
        long tick = this.getPlayer().field_70170_p.func_82737_E();
        // Only live or read-only editors are rechecked; draft and new forms have no grid sources.
        if (grid != null && this.original != null
                && (this.origin.equals("live") || this.origin.equals("readonly")) && tick >= this.nextSourceCheck) {
            this.nextSourceCheck = tick + 10L;
            this.refreshSourceCounts(grid.getService(StarmapGrid.class));
        }
    }

    /**
     * Starts a search-only batch with every indexed row and every draft row.
     */
    private void startSearch(StarmapGrid index) {
        // The search batch holds every index row and every cached draft row, based on sentIndex.
        var all = new ObjectArrayList<NBTTagCompound>(index.rows());
        all.addAll(this.draftRows.values());
        this.outgoing = StarmapGrid.batch(all);
        this.outgoingSearchIncluded = true;
        this.outgoingSearch = true;
        this.searchPending = false;
        // The client sees searchOnly and merges these rows into search data instead of the mirror.
        this.nextPage = 0;
        var begin = message("begin");
        begin.func_74757_a("searchOnly", true);
        begin.func_74772_a("base", this.sentIndex);
        begin.func_74768_a("batch", ++this.outgoingBatch);
        begin.func_74768_a("pages", this.outgoing.size());
        begin.func_74768_a("count", StarmapGrid.countRows(this.outgoing));
        this.send(begin);
        // An empty search batch is ended at once so the client still marks search loaded.
        if (this.outgoing.isEmpty()) {
            this.endBatch(this.sentIndex);
        }
    }

    /**
     * The revision becomes the client's clientRevision once the batch completes.
     */
    private void endBatch(long revision) {
        var tag = message("end");
        tag.func_74768_a("batch", this.outgoingBatch);
        tag.func_74772_a("revision", revision);
        this.send(tag);
    }

    /**
     * Collects the rows the client is missing: a full set, the changes since the client's baseline or the last sent
     * revision, and the draft changes. Sends a "ready" message when nothing has to be transferred, otherwise starts a
     * new batch.
     */
    private void synchronizeRows(@Nullable StarmapGrid index) {
        // A sync batch is never search-only, and it carries search data only once the client
        // enabled search.
        this.outgoingSearch = false;
        this.outgoingSearchIncluded = this.searchEnabled;
        var changed = new ObjectArrayList<NBTTagCompound>();
        var pages = new ObjectArrayList<NBTTagList>();
        // Rows the index could not provide are counted and reported in one notice.
        int omitted = index == null ? 0 : index.omittedRows();
        int[] replacedBlocks = null;
        // Drafts are reused only on opening, with a baseline, when the client reported drafts at
        // the device's current version; for example client 7 and device 7 reuse, client 7 and
        // device 8 clear and resend.
        this.reuseDrafts = this.openingSnapshot && this.hasBaseline && this.requestedDrafts
                && this.requestedDraftVersion == this.device.draftVersion();
        if (index != null) {
            // With a client baseline the opening becomes a patch: index history since that
            // revision, or, when the history is gone, the rows of every block that differs from
            // the client's block list.
            if (this.openingSnapshot && this.hasBaseline) {
                this.fullSync = false;
                var aggregateChanges = index.changesSince(this.baselineRevision);
                if (aggregateChanges != null) {
                    changed.addAll(aggregateChanges);
                } else {
                    replacedBlocks = index.changedBlocks(this.baselineBlocks);
                    index.collectBlocks(replacedBlocks, changed);
                }
            }
            if (this.fullSync) {
                pages.addAll(index.pages());
            } else if (!this.openingSnapshot) {
                this.materializeServerRows();
                var knownChanges = index.changesSince(this.sentIndex);
                if (knownChanges != null) {
                    changed.addAll(knownChanges);
                } else {
                    // No history available: compare every row with the one the client has.
                    var currentIds = new IntOpenHashSet();
                    for (var row : index.rows()) {
                        int id = row.func_74762_e("id");
                        currentIds.add(id);
                        if (!row.equals(this.sessionRows.activeRow(id))) {
                            changed.add(row);
                        }
                    }
                    // Only positive ids not present in the index are turned into removals.
                    for (int id : this.sessionRows.activeIds()) {
                        if (id > 0 && !currentIds.contains(id)) {
                            changed.add(StarmapGrid.removal(id));
                        }
                    }
                }
            }
        }

        // Drafts are looked at on full syncs and when the device's draft version moved.
        if (this.fullSync || this.sentDrafts != this.device.draftVersion()) {
            omitted += this.collectDraftChanges(changed);
        }
        if (!this.editedLive.isEmpty() || !this.editedDrafts.isEmpty()) {
            // Edits are dropped once their revision moved past what was sent; sentCrafting still
            // holds the previous sync's value here.
            this.markReplacements(changed, index);
            if (index != null && this.sentCrafting != this.observedGrid.getCraftingService().getCraftablesVersion()) {
                this.editedLive.clear();
            }
            if (this.sentDrafts != this.device.draftVersion()) {
                this.editedDrafts.clear();
            }
        }
        // Rows that did not fit into the pages are counted as omitted; for example 500 changes
        // with 480 paged add 20.
        var patch = StarmapGrid.batch(changed);
        omitted += changed.size() - StarmapGrid.countRows(patch);
        pages.addAll(patch);
        if (omitted > 0) {
            var warning = message("notice");
            warning.func_74778_a("key", "gui.ae2.Starmap.omitted");
            warning.func_74768_a("skipped", omitted);
            this.send(warning);
        }

        long revision = index == null ? Long.MIN_VALUE : index.revision();
        // After an opening patch the client's rows will equal the index, so the server mirror
        // restarts empty and the index rows stand in as its baseline until materialized.
        if (this.openingSnapshot && !this.fullSync && index != null) {
            this.sessionRows = new StarmapSessionRows();
            this.serverBaseline = index.rows();
        }
        // A batch starts for a full sync, for any pages, for replaced blocks, or when the client's
        // cached drafts must be dropped.
        if (this.fullSync || !pages.isEmpty() || replacedBlocks != null
                || this.openingSnapshot && this.requestedDrafts && !this.reuseDrafts) {
            // The delivered rows are applied to the server mirror before sending, so later patches
            // are computed against them.
            var delivered = new ObjectArrayList<NBTTagCompound>();
            for (var page : pages) {
                for (int i = 0; i < page.func_74745_c(); i++) {
                    delivered.add(page.func_150305_b(i));
                }
            }
            this.materializeServerRows();
            this.sessionRows.apply(this.fullSync, delivered);
            var begin = message("begin");
            // The base is the client's own revision on opening and the last sent revision
            // afterwards, matching the client's clientRevision check.
            begin.func_74772_a("base", this.openingSnapshot ? this.baselineRevision : this.sentIndex);
            begin.func_74768_a("batch", ++this.outgoingBatch);
            begin.func_74768_a("pages", pages.size());
            begin.func_74768_a("count", delivered.size());
            begin.func_74757_a("full", this.fullSync);
            begin.func_74757_a("searchIncluded", this.searchEnabled);
            begin.func_74757_a("opening", this.openingSnapshot);
            begin.func_74772_a("draftVersion", this.device.draftVersion());
            begin.func_74757_a("clearDrafts", this.openingSnapshot && this.requestedDrafts && !this.reuseDrafts);
            if (index != null) {
                // The manifest replaces the client's block list when the batch completes.
                begin.func_74783_a("manifest", index.manifest());
            }
            if (replacedBlocks != null) {
                begin.func_74783_a("blocks", replacedBlocks);
            }
            this.send(begin);
            this.outgoing = pages;
            this.nextPage = 0;
            // An empty batch is ended at once with the current revision.
            if (pages.isEmpty()) {
                this.endBatch(revision);
            }
        } else if (this.openingSnapshot || revision != this.sentIndex
                || this.device.draftVersion() != this.sentDrafts) {
            var ready = message("ready");
            ready.func_74772_a("base", this.openingSnapshot ? this.baselineRevision : this.sentIndex);
            ready.func_74772_a("revision", revision);
            ready.func_74772_a("draftVersion", this.device.draftVersion());
            this.send(ready);
        }
        // Later syncs are patches until a resync or a new session.
        this.fullSync = false;
    }

    /**
     * Marks removals whose pattern was edited into a still existing successor as replaced, and hands the removed
     * row's layout id to the successor row when it is part of the same change set.
     */
    private void markReplacements(ObjectArrayList<NBTTagCompound> changes, @Nullable StarmapGrid index) {
        // Maps each added row's definition to its position; -1 marks absence.
        var additions = new Object2IntOpenHashMap<AEItemKey>();
        additions.defaultReturnValue(-1);
        for (int i = 0; i < changes.size(); i++) {
            var row = changes.get(i);
            if (row.func_74764_b("definition")) {
                additions.put(AEItemKey.fromTag(row.func_74775_l("definition")), i);
            }
        }
        var seen = new ObjectOpenHashSet<AEItemKey>();
        // Only removals, which carry no definition, are considered.
        for (int i = 0; i < changes.size(); i++) {
            var change = changes.get(i);
            if (change.func_74764_b("definition")) {
                continue;
            }
            var old = this.sessionRows.activeRow(change.func_74762_e("id"));
            if (old == null) {
                continue;
            }
            // The removed row's own draft flag chooses which edit map applies.
            var edits = old.func_74767_n("draft") ? this.editedDrafts : this.editedLive;
            var next = edits.get(AEItemKey.fromTag(old.func_74775_l("definition")));
            if (next == null) {
                continue;
            }
            seen.clear();
            // Follows chained edits until an added definition or the end of the chain; the seen
            // set stops cycles. For example with A to B and B to C, and C added, a removal of A
            // reaches C.
            while (!additions.containsKey(next) && edits.containsKey(next) && seen.add(next)) {
                next = edits.get(next);
            }
            // Removing the entry lets each added row inherit at most one layout id.
            int addedIndex = additions.removeInt(next);
            // Only mark the removal when the successor actually exists.
            if (addedIndex < 0 && !this.device.drafts().contains(next)
                    && (index == null || index.find(next) == null)) {
                continue;
            }
            // Rows are copied before flagging, since the list holds the index's and draftRows' own
            // tags.
            var removal = change.func_74737_b();
            removal.func_74757_a("replaced", true);
            changes.set(i, removal);
            if (addedIndex >= 0) {
                var successor = changes.get(addedIndex).func_74737_b();
                // An inherited layoutId is passed on when present, so a chain of edits keeps the
                // first row's layout id.
                successor.func_74768_a("layoutId", old.func_74762_e(old.func_74764_b("layoutId") ? "layoutId" : "id"));
                changes.set(addedIndex, successor);
            }
        }
    }

    @Override
    public void patternEdited(@Nullable TilePatternStarmapDispatcher draftOwner, AEItemKey from, AEItemKey to) {
        if (draftOwner == null) {
            this.editedLive.put(from, to);
        } else if (draftOwner == this.device) {
            this.editedDrafts.put(from, to);
        }
    }

    /**
     * Adds removals for vanished drafts and the rows of drafts the client does not have yet. Returns the number of
     * drafts that could not be read.
     */
    private int collectDraftChanges(List<NBTTagCompound> changed) {
        // Returns drafts whose row could not be read; those are counted, not sent.
        int omitted = 0;
        // Cached rows of drafts the device no longer holds become removals; the fast iterator
        // allows removing while iterating.
        for (var iterator = Object2ObjectMaps.fastIterator(this.draftRows); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (this.device.drafts().contains(entry.getKey())) {
                continue;
            }
            changed.add(StarmapGrid.removal(entry.getValue().func_74762_e("id")));
            iterator.remove();
        }
        for (var definition : this.device.drafts()) {
            var row = this.draftRows.get(definition);
            if (row == null) {
                // Rows are read once and cached; a failure is logged and the draft counted as
                // omitted.
                try {
                    row = this.device.draftRow(definition);
                    if (row != null) {
                        this.draftRows.put(definition, row);
                    }
                } catch (RuntimeException invalid) {
                    AELog.debug("Unable to read a saved starmap pattern: %s", invalid.toString());
                }
            }
            if (row == null) {
                omitted++;
                continue;
            }
            int id = row.func_74762_e("id");
            // On a patch, drafts the client already has are not resent, and reused drafts are
            // never resent.
            if (this.reuseDrafts || !this.fullSync && this.sessionRows.contains(id)) {
                continue;
            }
            changed.add(row);
        }
        return omitted;
    }

    /**
     * Returns a copy of this player's saved view for this dispatcher.
     */
    private NBTTagCompound readView() {
        // The returned copy can be sent without changing the stored view.
        return this.getPlayer().getEntityData().func_74775_l("PlayerPersisted").func_74775_l("ae2:starmapViews")
                .func_74775_l(this.device.identity().toString()).func_74737_b();
    }

    /**
     * Stores the client's view for this dispatcher in the player's persisted data, ignoring invalid values.
     */
    private void saveView(NBTTagCompound input) {
        // The whole view is rejected when the filter is outside 0 to 2, a coordinate is not
        // finite, or a given z is not positive; for example filter 3 or z 0 are rejected.
        int filter = input.func_74762_e("filter");
        double x = input.func_74769_h("x");
        double y = input.func_74769_h("y");
        double z = input.func_74769_h("z");
        if (filter < 0 || filter > 2 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || input.func_74764_b("z") && z <= 0.0D) {
            return;
        }

        var view = new NBTTagCompound();
        view.func_74768_a("filter", filter);
        // Position is stored only when z was sent.
        if (input.func_74764_b("z")) {
            view.func_74780_a("x", x);
            view.func_74780_a("y", y);
            view.func_74780_a("z", z);
        }
        if (input.func_74764_b("graph")) {
            view.func_74772_a("graph", input.func_74763_f("graph"));
            if (input.func_74764_b("layout")) {
                view.func_74772_a("layout", input.func_74763_f("layout"));
            }
            view.func_74768_a("patterns", input.func_74762_e("patterns"));
        }
        view.func_74757_a("jei", input.func_74767_n("jei"));

        // Each level is written back so levels created by the lookups become part of the player's
        // data.
        var entity = this.getPlayer().getEntityData();
        var persisted = entity.func_74775_l("PlayerPersisted");
        var views = persisted.func_74775_l("ae2:starmapViews");
        views.func_74782_a(this.device.identity().toString(), view);
        persisted.func_74782_a("ae2:starmapViews", views);
        entity.func_74782_a("PlayerPersisted", persisted);
    }

    /**
     * Handles one client command, only while this container is open and the command belongs to the current
     * connection.
     */
    public void handleCommand(NBTTagCompound args) {
        // Commands are ignored unless this container is open for the player, still usable, and the
        // connection matches.
        if (!this.isServerSide() || this.getPlayer().field_71070_bA != this
                || !this.func_75145_c(this.getPlayer()) || this.connection == 0L
                || args.func_74763_f("connection") != this.connection) {
            return;
        }
        String action = args.func_74779_i("action");
        if (action.equals("snapshot")) {
            // Only the first snapshot per session is used; later ones are ignored until the next
            // session.
            if (this.awaitingBaseline) {
                this.awaitingBaseline = false;
                this.searchEnabled = args.func_74767_n("search");
                // A cached revision counts only when a grid was observed.
                this.hasBaseline = args.func_74764_b("revision") && this.observedGrid != null;
                this.baselineRevision = args.func_74763_f("revision");
                this.baselineBlocks = args.func_74759_k("blocks");
                this.requestedDrafts = args.func_74764_b("draftVersion");
                this.requestedDraftVersion = args.func_74763_f("draftVersion");
                this.sessionRows = new StarmapSessionRows();
            }
            return;
        }
        if (action.equals("search")) {
            // Search is enabled once; repeats do nothing.
            if (!this.searchEnabled) {
                this.searchEnabled = true;
                this.searchPending = true;
            }
            return;
        }
        // Before the first snapshot a resync is ignored; afterwards it restarts as an opening full
        // sync without baseline on the same connection.
        if (action.equals("resync") && !this.awaitingBaseline) {
            this.outgoing = ObjectLists.emptyList();
            this.frames.clear();
            this.nextPage = 0;
            this.openingSnapshot = true;
            this.fullSync = true;
            this.serverBaseline = null;
            this.sessionRows = new StarmapSessionRows();
            this.hasBaseline = false;
            return;
        }
        if (action.equals("view")) {
            this.saveView(args.func_74775_l("view"));
            return;
        }
        // The chooser closes only when both editor token and target generation match, so an older
        // close cannot close a newer chooser.
        if (action.equals("closeTargets")) {
            if (args.func_74763_f("editor") == this.editorToken
                    && args.func_74763_f("generation") == this.targetGeneration) {
                this.chooserPattern = null;
            }
            return;
        }
        if (action.equals("close")) {
            // Closing invalidates the token, so later commands from that editor are stale.
            if (args.func_74763_f("editor") == this.editorToken) {
                this.editorToken++;
                this.baseline = null;
                this.origin = "";
                this.original = null;
                this.chooserPattern = null;
            }
            return;
        }

        // Every command below needs the grid this session observes.
        var grid = this.activeGrid();
        if (grid == null || grid != this.observedGrid) {
            this.notice("offline");
            return;
        }
        var index = grid.getService(StarmapGrid.class);
        try {
            switch (action) {
                case "variantItems" -> {
                    this.materializeServerRows();
                    var rows = args.func_74759_k("rows");
                    // More than 36 rows is ignored without a notice.
                    if (rows.length > 36) {
                        return;
                    }
                    this.variantRequests = rows;
                    this.nextVariant = 0;
                }
                case "modifySelection" -> {
                    this.materializeServerRows();
                    // The whole selection change runs inside one batch of pattern changes on the
                    // crafting service.
                    var result = ((CraftingService) grid.getCraftingService()).batchPatternChanges(
                            () -> StarmapBatchModifier.apply(args, this.sessionRows, this.device, grid, index,
                                    this.transfers, this.getPlayer().field_70170_p, this.replaceMarks));
                    this.report("batch", result);
                }
                case "remove", "extract", "detail", "edit" -> this.nodeAction(action, args, grid, index);
                case "material" -> {
                    // A material opens a processing form with that material as its single output
                    // of amount 1, with no source pattern.
                    var material = AEKey.fromTagGeneric(args.func_74775_l("item"));
                    if (material == null) {
                        return;
                    }
                    var form = new StarmapPatternForm(StarmapEncoders.PROCESSING,
                            ObjectLists.emptyList(), ObjectLists.singleton(new GenericStack(material, 1L)),
                            new NBTTagCompound());
                    this.send(this.editorEvent("material", null, form, null, false, index));
                }
                case "blank" -> {
                    // An empty crafting form; the anchor is passed back only when both coordinates
                    // are finite.
                    var form = new StarmapPatternForm(StarmapEncoders.CRAFTING,
                            ObjectLists.emptyList(), ObjectLists.emptyList(), new NBTTagCompound());
                    var event = this.editorEvent("unsaved", null, form, null, false, index);
                    double anchorX = args.func_74769_h("anchorX");
                    double anchorY = args.func_74769_h("anchorY");
                    if (Double.isFinite(anchorX) && Double.isFinite(anchorY)) {
                        event.func_74780_a("anchorX", anchorX);
                        event.func_74780_a("anchorY", anchorY);
                    }
                    this.send(event);
                }
                case "import" -> {
                    // The client's form is encoded on the server; crafting forms must name the
                    // encoder's primary output as their first output.
                    var form = this.readForm(args);
                    var encoded = this.encode(form);
                    if (encoded == null) {
                        this.notice("invalid");
                        return;
                    }
                    if (form.type().equals(StarmapEncoders.CRAFTING)
                            && (form.outputs().isEmpty()
                            || !encoded.details().getPrimaryOutput().equals(form.outputs().getFirst()))) {
                        this.notice("invalid");
                        return;
                    }
                    var key = encoded.details().getDefinition();
                    // A definition already live or saved as a draft is reported as a duplicate;
                    // duplicateDraft is true when it is not live.
                    boolean live = known(index, key);
                    boolean duplicate = live || this.device.drafts().contains(key);
                    this.openEncoded("unsaved", encoded, duplicate ? key : null, !live, index);
                }
                case "preview" -> {
                    // Only answers the current editor; the client's revision is echoed, and the
                    // definition is left out when the form is invalid.
                    if (this.baseline != null && args.func_74763_f("editor") == this.editorToken) {
                        var preview = message("preview");
                        preview.func_74772_a("editor", this.editorToken);
                        preview.func_74768_a("revision", args.func_74762_e("revision"));
                        var encoded = this.encode(this.readForm(args));
                        if (encoded != null) {
                            preview.func_74782_a("definition", encoded.details().getDefinition().toTag());
                        }
                        this.send(preview);
                    }
                }
                case "uploadTarget" -> {
                    // Reports the terminal group name of the provider an upload would pick, or an
                    // empty name when none.
                    if (this.baseline != null && args.func_74763_f("editor") == this.editorToken) {
                        var encoded = this.encode(this.readForm(args));
                        var target = encoded == null ? null
                                : this.transfers.automaticTarget(grid, encoded.stack(), encoded.details());
                        var response = message("uploadTarget");
                        response.func_74772_a("editor", this.editorToken);
                        response.func_74768_a("revision", args.func_74762_e("revision"));
                        response.func_74778_a("name", target == null
                                ? "" : target.getTerminalGroup().name().func_150254_d());
                        this.send(response);
                    }
                }
                case "confirm", "take", "upload", "targets" -> {
                    // These need an open editor and the current token.
                    if (this.baseline == null || args.func_74763_f("editor") != this.editorToken) {
                        this.notice("stale");
                        return;
                    }
                    this.editAction(action, args, grid, index);
                }
                default -> {
                }
            }
        } catch (RuntimeException invalid) {
            AELog.debug("Unable to process starmap command %s: %s", action, invalid.toString());
            this.notice("invalid");
        }
    }

    /**
     * Resolves the addressed pattern again on the server before removing, extracting, describing or editing it.
     */
    private void nodeAction(String action, NBTTagCompound args, IGrid grid, StarmapGrid index) {
        AEItemKey key;
        // A row reference is resolved through the server mirror and must match the reference in
        // the command; otherwise the definition sent is used.
        if (args.func_74764_b("row")) {
            this.materializeServerRows();
            var row = this.sessionRows.activeRow(args.func_74762_e("row"));
            if (row == null || !StarmapWire.sameReference(row, args)) {
                this.notice("stale");
                return;
            }
            key = AEItemKey.fromTag(row.func_74775_l("definition"));
        } else {
            key = AEItemKey.fromTag(args.func_74775_l("definition"));
        }
        if (key == null) {
            return;
        }
        // The draft flag comes from the command and chooses where the pattern is looked up.
        boolean draft = args.func_74767_n("draft");
        // Only drafts of this device can be removed here.
        if (action.equals("remove")) {
            if (this.device.drafts().contains(key)) {
                this.device.replaceDraft(key, null);
            } else {
                this.notice("stale");
            }
            return;
        }
        // Drafts are decoded only when the device still holds them; live patterns come from the
        // index.
        var pattern = draft
                ? this.device.drafts().contains(key)
                ? PatternDetailsHelper.decodePattern(key, this.getPlayer().field_70170_p) : null
                : index.find(key);
        if (pattern == null) {
            this.notice("stale");
            return;
        }
        switch (action) {
            case "extract" -> {
                // Only live patterns are extracted from the grid, inside one batch of pattern
                // changes.
                if (!draft) {
                    this.report("extracted", ((CraftingService) grid.getCraftingService()).batchPatternChanges(
                            () -> this.transfers.extract(grid, key)));
                }
            }
            case "detail" -> {
                var detail = message("detail");
                detail.func_74782_a("definition", key.toTag());
                detail.func_74757_a("draft", draft);
                var sources = new NBTTagList();
                // Sources are listed for live patterns only; drafts get an empty list.
                if (!draft) {
                    for (var source : index.sources(key)) {
                        var row = new NBTTagCompound();
                        row.func_74778_a("name", source.name());
                        row.func_74768_a("count", source.count());
                        row.func_74757_a("readonly", !source.writable());
                        sources.func_74742_a(row);
                    }
                }
                detail.func_74782_a("sources", sources);
                this.send(detail);
            }
            case "edit" -> {
                // Patterns no encoder can open are reported as unsupported.
                var form = StarmapEncoders.open(pattern);
                if (form == null) {
                    this.notice("unsupported");
                    return;
                }
                this.send(this.editorEvent(draft ? "draft" : "live", key, form, null, false, index));
            }
            default -> {
            }
        }
    }

    private void openEncoded(String kind, Encoded encoded, @Nullable AEItemKey duplicate,
                             boolean duplicateDraft, StarmapGrid index) {
        // The editor opens on the form read back from the encoded details, which becomes its
        // baseline.
        var form = StarmapEncoders.open(encoded.details());
        if (form == null) {
            this.notice("unsupported");
            return;
        }
        this.send(this.editorEvent(kind, encoded.details().getDefinition(), form,
                duplicate, duplicateDraft, index));
    }

    /**
     * Establishes the source identity and committed neutral baseline used for tokenized responses and no-op detection.
     */
    private NBTTagCompound editorEvent(String kind, @Nullable AEItemKey key, StarmapPatternForm form,
                                       @Nullable AEItemKey duplicate, boolean duplicateDraft,
                                       StarmapGrid index) {
        var response = message("editor");
        // Counts are reset, so non-live editors report zero sources.
        this.readOnlyCount = 0;
        this.writableCount = 0;
        if (kind.equals("live") && key != null) {
            for (var source : index.sources(key)) {
                if (source.writable()) {
                    this.writableCount += source.count();
                } else {
                    this.readOnlyCount += source.count();
                }
            }
            // A live pattern held only by read-only sources opens as "readonly"; for example 0
            // writable and 3 read-only becomes readonly, while 2 and 3 stays live.
            if (this.writableCount == 0 && this.readOnlyCount > 0) {
                kind = "readonly";
            }
        }
        // Independent copies are allowed only for read-only origins.
        this.allowIndependentCopy = kind.equals("readonly");
        this.original = key;
        this.baseline = form;
        this.origin = kind;
        // Opening any editor closes the provider chooser.
        this.chooserPattern = null;
        response.func_74778_a("origin", this.origin);
        // The new token is the one later commands must echo.
        response.func_74772_a("editor", ++this.editorToken);
        response.func_74768_a("writable", this.writableCount);
        response.func_74768_a("readonly", this.readOnlyCount);
        response.func_74782_a("form", form.save());
        if (key != null) {
            response.func_74782_a("definition", key.toTag());
        }
        if (duplicate != null) {
            response.func_74782_a("duplicate", duplicate.toTag());
            response.func_74757_a("duplicateDraft", duplicateDraft);
        }
        return response;
    }

    /**
     * Recounts the writable and read-only sources of the open pattern and sends the counts when they changed.
     */
    private boolean refreshSourceCounts(StarmapGrid index) {
        // Returns true and sends "counts" only when the totals changed.
        int writable = 0;
        int readonly = 0;
        for (var source : index.sources(this.original)) {
            if (source.writable()) {
                writable += source.count();
            } else {
                readonly += source.count();
            }
        }
        if (writable == this.writableCount && readonly == this.readOnlyCount) {
            return false;
        }
        this.writableCount = writable;
        this.readOnlyCount = readonly;
        // Once every source is read-only, copies become allowed; this method never withdraws that.
        if (writable == 0 && readonly > 0) {
            this.allowIndependentCopy = true;
        }
        var event = message("counts");
        event.func_74768_a("writable", writable);
        event.func_74768_a("readonly", readonly);
        this.send(event);
        return true;
    }

    /**
     * Reads the form the client sent under "form".
     */
    private StarmapPatternForm readForm(NBTTagCompound args) {
        return StarmapPatternForm.read(args.func_74775_l("form"));
    }

    /**
     * Encodes a neutral form into a single pattern stack and checks that it decodes and opens again. Returns null when
     * the form is invalid.
     */
    @Nullable
    private Encoded encode(StarmapPatternForm form) {
        // Unknown form types are invalid.
        var encoder = StarmapEncoders.get(form.type());
        if (encoder == null) {
            return null;
        }
        var stack = encoder.encode(this.getPlayer().field_70170_p, form);
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        // A copy with count 1 is used, so the encoder's stack is not changed and the definition is
        // that of one pattern.
        stack = stack.func_77946_l();
        stack.func_190920_e(1);
        var details = PatternDetailsHelper.decodePattern(stack, this.getPlayer().field_70170_p);
        // The stack must decode, match its own definition, and open again with the same encoder.
        return details != null && details.getDefinition().matches(stack)
                && encoder.open(details) != null ? new Encoded(stack, details) : null;
    }

    /**
     * Applies confirmation, upload, target selection or delivery of the edited pattern after checking that the open
     * source is still valid.
     */
    private void editAction(String action, NBTTagCompound args, IGrid grid, StarmapGrid index) {
        var form = this.readForm(args);
        // A form equal to the baseline is treated as unchanged.
        boolean dirty = !this.baseline.equals(form);
        boolean copy = this.allowIndependentCopy && args.func_74767_n("copy");
        boolean confirmedOrigin = !this.origin.equals("material") && !this.origin.equals("unsaved") && !copy;
        // An edited existing pattern cannot be taken before it is confirmed, unless it is a copy.
        if (dirty && confirmedOrigin && action.equals("take")) {
            this.notice("confirm_first");
            return;
        }
        // Read-only patterns may be changed or confirmed only as a copy.
        if (this.origin.equals("readonly") && !copy && (dirty || action.equals("confirm"))) {
            this.notice("readonly");
            return;
        }
        // The source must still exist: drafts on this device, live or read-only patterns in the
        // index unless copying.
        if (this.origin.equals("draft") && !this.device.drafts().contains(this.original)
                || (this.origin.equals("live") || this.origin.equals("readonly"))
                && !copy && !known(index, this.original)) {
            this.notice("stale");
            return;
        }
        Encoded encoded;
        // An unchanged original is used as is instead of re-encoding the form.
        if (!dirty && this.original != null) {
            var details = PatternDetailsHelper.decodePattern(this.original, this.getPlayer().field_70170_p);
            encoded = details == null ? null : new Encoded(this.original.toStack(1), details);
        } else {
            encoded = this.encode(form);
        }
        if (encoded == null) {
            this.notice("invalid");
            return;
        }
        var key = encoded.details().getDefinition();

        switch (action) {
            case "targets" -> {
                // Remembers the pattern and copy flag for the provider host; processing patterns
                // pass their recipe type, and the last argument is the inverse of processing.
                this.chooserPattern = encoded;
                this.chooserCopy = copy;
                boolean processing = encoded.details() instanceof AEProcessingPattern;
                String mapping = processing ? ((AEProcessingPattern) encoded.details()).getRecipeTypeUid() : "";
                this.providerSelectionSession.open("", mapping, !processing);
            }
            case "confirm" -> {
                // Confirming a live pattern replaces it across its sources, refused when the
                // counts changed since the client saw them; for example the client saw 2 writable
                // and there are now 3.
                if (this.origin.equals("live") && !copy) {
                    if (this.refreshSourceCounts(index)
                            || args.func_74762_e("expectedWritable") != this.writableCount
                            || args.func_74762_e("expectedReadonly") != this.readOnlyCount) {
                        this.notice("sources_changed");
                        return;
                    }
                    var result = ((CraftingService) grid.getCraftingService()).batchPatternChanges(
                            () -> this.transfers.replace(grid, this.original, encoded.stack(), encoded.details()));
                    this.report("modified", result);
                    // The edit is announced only when no source was skipped, and the editor
                    // reopens on the new pattern.
                    if (result.changed() > 0) {
                        if (result.skipped() == 0) {
                            index.patternEdited(null, this.original, key);
                        }
                        this.openEncoded("live", encoded, null, false, index);
                    }
                } else {
                    // Otherwise the result is kept as a draft unless it is already live; for
                    // example draft A edited into B not live gives replaceDraft(A, B), while an
                    // unsaved form that is already live gives replaceDraft(null, null) and opens
                    // live.
                    boolean live = known(index, key);
                    if (this.origin.equals("draft")) {
                        index.patternEdited(this.device, this.original, key);
                    }
                    this.device.replaceDraft(this.origin.equals("draft") ? this.original : null,
                            live ? null : key);
                    this.openEncoded(live ? "live" : "draft", encoded, null, false, index);
                }
            }
            case "upload" -> {
                // Uploads to an automatically chosen target and finishes the editor on success.
                var result = this.transfers.upload(grid, encoded.stack(), encoded.details(), null);
                this.report("uploaded", result);
                if (result.changed() > 0) {
                    this.finishUpload(encoded, index);
                }
            }
            // Delivers the pattern to the player; the shift flag is passed on.
            case "take" -> this.report("delivered",
                    this.transfers.take(grid, encoded.stack(), args.func_74767_n("shift")));
            default -> {
            }
        }
    }

    private void finishUpload(Encoded encoded, StarmapGrid index) {
        // A draft origin announces the edit and removes the original draft; otherwise any draft
        // with the uploaded definition is removed, and the editor reopens as live.
        if (this.origin.equals("draft")) {
            index.patternEdited(this.device, this.original, encoded.details().getDefinition());
        }
        this.device.replaceDraft(this.origin.equals("draft") ? this.original : encoded.details().getDefinition(), null);
        this.openEncoded("live", encoded, null, false, index);
    }

    @Override
    protected IGrid getProviderSelectionGrid() {
        // The chooser stays usable only while the editor, player, grid and source checked here are
        // still valid.
        if (this.chooserPattern == null || this.baseline == null
                || this.getPlayer().field_71070_bA != this || !this.func_75145_c(this.getPlayer())) {
            return null;
        }
        var grid = this.activeGrid();
        if (grid == null || grid != this.observedGrid) {
            return null;
        }
        if (this.origin.equals("draft") && !this.device.drafts().contains(this.original)) {
            return null;
        }
        // Live and read-only sources must still exist unless the chosen pattern is a copy.
        if (!this.chooserCopy && (this.origin.equals("live") || this.origin.equals("readonly"))
                && !known(grid.getService(StarmapGrid.class), this.original)) {
            return null;
        }
        return grid;
    }

    @Override
    protected IGrid requireProviderSelectionGrid() {
        // Same checks, with a "stale" notice on failure.
        var grid = this.getProviderSelectionGrid();
        if (grid == null) {
            this.notice("stale");
        }
        return grid;
    }

    @Override
    public void closeProviderSelection() {
        // Client only: tells the server, which closes the chooser if the token and generation
        // still match.
        if (this.isClientSide()) {
            this.sendCommand("closeTargets", new NBTTagCompound());
        }
    }

    @Override
    public void func_75134_a(@NotNull EntityPlayer player) {
        if (this.observedGrid != null) {
            this.observedGrid.getService(StarmapGrid.class).removeEditListener(this);
        }
        this.chooserPattern = null;
        this.providerSelectionSession.close();
        super.func_75134_a(player);
    }

    private void report(String success, StarmapTransfers.Result result) {
        // A failure reason from the result replaces the success key; changed and skipped counts
        // and retained names go with it.
        String reason = result.reason().isEmpty() ? success : result.reason();
        var message = message("notice");
        message.func_74778_a("key", "gui.ae2.Starmap." + reason);
        message.func_74768_a("changed", result.changed());
        message.func_74768_a("skipped", result.skipped());
        var retained = new NBTTagList();
        for (var name : result.retained()) {
            retained.func_74742_a(new NBTTagString(name));
        }
        message.func_74782_a("retained", retained);
        this.send(message);
    }

    /**
     * Sends a localized notice key with no counts.
     */
    private void notice(String reason) {
        var tag = message("notice");
        tag.func_74778_a("key", "gui.ae2.Starmap." + reason);
        this.send(tag);
    }

    /**
     * A single pattern stack with its decoded details, kept together so uploads use exactly the
     * checked stack.
     */
    private record Encoded(ItemStack stack, IPatternDetails details) {
    }

    /**
     * Provider selection for the pattern chosen in the editor: offers only valid targets and uploads the encoded
     * pattern, charging one blank pattern from the grid.
     */
    private final class DispatcherProviderHost extends ProviderHost {

        /**
         * The grid one blank pattern was taken from for the pending upload, kept to return it or
         * finish the upload.
         */
        private IGrid chargedGrid;

        @Override
        public void syncProviderSelectionOverlay(ProviderSelectionSession.ProviderSelectionOverlayOpenRequest request) {
            var response = message("targets");
            // Each opening raises the generation the client must echo when closing the chooser.
            response.func_74772_a("generation", ++targetGeneration);
            response.func_74778_a("mapping", request.mappingText());
            response.func_74757_a("processing", chooserPattern.details() instanceof AEProcessingPattern);
            send(response);
        }

        @Override
        public List<ActivePatternProviderDirectory.ProviderDescriptor> selectableProviders(
                ActivePatternProviderDirectory providers, boolean processing) {
            // Only targets that transfers accepts for this pattern and that are active providers
            // are offered; empty when the grid check fails.
            var result = new ObjectArrayList<ActivePatternProviderDirectory.ProviderDescriptor>();
            var grid = getProviderSelectionGrid();
            if (grid != null) {
                for (var target : transfers.targets(grid, chooserPattern.stack(), chooserPattern.details())) {
                    var descriptor = providers.describeActive(target);
                    if (descriptor != null) {
                        result.add(descriptor);
                    }
                }
            }
            return result;
        }

        @Override
        public PatternContainer resolveProvider(ActivePatternProviderDirectory providers,
                                                ActivePatternProviderDirectory.ProviderKey key, boolean processing) {
            return providers.resolveActive(key);
        }

        @Override
        public ItemStack getEncodedPattern() {
            // Hands out a copy so the stored pattern is not changed.
            return chooserPattern.stack().func_77946_l();
        }

        @Override
        public PatternProviderUploadService.ProcessingPatternUploadResult uploadProcessingPattern(
                ItemStack pattern, IGrid grid, ActivePatternProviderDirectory.ProviderKey key) {
            // The key must still resolve to an active provider; any upload failure is reported as
            // no target.
            var target = grid.getService(ActivePatternProviderDirectory.class).resolveActive(key);
            if (target == null) {
                return PatternProviderUploadService.ProcessingPatternUploadResult.NO_PROVIDER_TARGET;
            }
            var result = transfers.upload(grid, pattern, chooserPattern.details(), target);
            report("uploaded", result);
            if (result.changed() == 0) {
                return PatternProviderUploadService.ProcessingPatternUploadResult.NO_PROVIDER_TARGET;
            }
            finishUpload(chooserPattern, grid.getService(StarmapGrid.class));
            return PatternProviderUploadService.ProcessingPatternUploadResult.SUCCESS;
        }

        @Override
        public PatternProviderUploadService.ProcessingPatternUploadPreparation prepareProcessingPatternUpload(
                ItemStack pattern, IGrid grid, ActivePatternProviderDirectory.ProviderKey key) {
            // The target must still be active and among the allowed targets, and its pattern
            // inventory needs a slot accepting the pattern.
            var target = grid.getService(ActivePatternProviderDirectory.class).resolveActive(key);
            if (target == null || !transfers.targets(grid, pattern, chooserPattern.details()).contains(target)) {
                notice("no_target");
                return PatternProviderUploadService.ProcessingPatternUploadPreparation.failure(
                        PatternProviderUploadService.ProcessingPatternUploadResult.NO_PROVIDER_TARGET);
            }
            var inventory = target.getTerminalPatternInventory();
            int slot = StarmapTargets.firstAcceptingSlot(inventory, pattern);
            if (slot < 0) {
                notice("no_target");
                return PatternProviderUploadService.ProcessingPatternUploadPreparation.failure(
                        PatternProviderUploadService.ProcessingPatternUploadResult.NO_PROVIDER_TARGET);
            }
            return PatternProviderUploadService.ProcessingPatternUploadPreparation.ready(
                    inventory.getSlotInv(slot), pattern);
        }

        @Override
        public boolean consumeUploadSource(ItemStack pattern) {
            // Charges one blank pattern from the observed grid; on failure nothing is kept and a
            // notice is sent.
            var grid = activeGrid();
            if (grid == null || grid != observedGrid
                    || transfers.withdrawBlanks(grid, 1) != 1) {
                notice(grid == null ? "stale" : "no_blank");
                return false;
            }
            chargedGrid = grid;
            return true;
        }

        @Override
        public void restoreUploadSource() {
            // Returns the charged blank and forgets the grid.
            if (chargedGrid != null) {
                transfers.returnBlanks(chargedGrid, 1);
            }
            chargedGrid = null;
        }

        @Override
        public void boundUploadComplete() {
            // The grid is cleared before finishing, so a later restore cannot return the blank
            // again.
            var grid = chargedGrid;
            chargedGrid = null;
            report("uploaded", StarmapTransfers.Result.delivered(1));
            finishUpload(chooserPattern, grid.getService(StarmapGrid.class));
        }
    }
}
