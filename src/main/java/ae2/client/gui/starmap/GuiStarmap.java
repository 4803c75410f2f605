/*
 * Full-screen client GUI for the pattern map of an ME network. It shows a pannable, zoomable chart
 * of nodes, and an editor, terminal and inventory panel slide in while a pattern is being edited.
 * Data arrives through the container: openNetwork starts a session, and receiveEvents drains graph
 * changes, search rows and NBT events on every tick and frame within a 3 ms budget. User actions
 * go back as named commands through container.sendCommand. Static state outlives the screen: up to
 * four charts cached per network id for the current connection, and a ReturnState that restores
 * searches, selection, view and editor after a server-driven screen switch.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.me.items.GuiSetProcessingPatternAmount;
import ae2.client.gui.me.patternaccess.ProviderSelectionOverlay;
import ae2.client.gui.widgets.AETextField;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.me.starmap.StarmapSessionRows;
import ae2.container.slot.AppEngSlot;
import ae2.container.slot.FakeSlot;
import ae2.core.AELog;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.core.network.clientbound.IProviderSelectionPageReceiver;
import ae2.core.network.clientbound.OpenGuiPacket;
import ae2.text.TextComponentItemStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.client.event.GuiContainerEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.client.config.GuiUtils;
import net.minecraftforge.fml.common.Loader;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Also receives provider-selection pages, which it hands to the editor's provider picker.
 */
public final class GuiStarmap extends AEBaseGui<ContainerStarmap> implements IProviderSelectionPageReceiver {
    /**
     * Charts kept across openings, keyed by network id in insertion order. cacheNetwork appends an
     * entry or moves it to the end and drops entries from the front beyond four. openNetwork
     * removes the entry it reuses, so a chart is never cached and in use at the same time.
     */
    private static final Int2ObjectLinkedOpenHashMap<CachedMap> maps = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Stays StarmapJeiBridge.NONE until installJei supplies a bridge; the JEI drawing and hit
     * checks all go through it.
     */
    private static StarmapJeiBridge jeiBridge = StarmapJeiBridge.NONE;
    /**
     * Set on close when the server drives the screen switch. The next openNetwork reads and clears
     * it, and resumes it only for the same device id.
     */
    @Nullable
    private static ReturnState previousState;
    /**
     * Connection the cached charts belong to. It is compared by identity with the current one, and
     * a new connection clears maps and previousState.
     */
    private static WeakReference<NetHandlerPlayClient> cachedConnection = new WeakReference<>(null);

    private final InventoryPlayer inventory;
    private final StarmapInventoryPanel bag;
    /**
     * Checked once per screen; when false, jei stays false and toggleJei does nothing.
     */
    private final boolean hasJei = Loader.isModLoaded("jei");
    private final StarmapControls controls;
    /**
     * The picker calls back into choosePattern(Node, boolean) with a node that may be stale, and
     * into requestVariants with row ids.
     */
    private final StarmapPatternPicker patterns = new StarmapPatternPicker(this::choosePattern, this::requestVariants);
    private final StarmapEditorPanels editor;
    private final StarmapTerminalPanel terminal;
    /**
     * True while a sub-screen is opening, so the close handler skips stopping the load, saving,
     * caching and closing the editor. Every close resets it.
     */
    private boolean openingSubScreen;

    /**
     * Replaced by a cached or fresh chart at every session start, and openNetwork re-points
     * controls.chart and controls.modifier.chart to the new one.
     */
    private StarmapChart chart = new StarmapChart();
    private StarmapViewport viewport;
    private boolean jei;
    private boolean watchingGraph;
    /**
     * Set once search is used; it survives sessions, so a later session prefetches search data
     * straight away.
     */
    private boolean searchWanted;
    /**
     * True once search data was requested or the chart already had it, which keeps a session to a
     * single request.
     */
    private boolean searchRequested;
    /**
     * Search rows not yet fed into the chart. searchOffset is the index of the next row to accept,
     * so a large result is spread over several frames.
     */
    private List<NBTTagCompound> pendingSearch;
    private int searchOffset;
    /**
     * Graph revision of the change being applied; it is copied into drawnRevision only when
     * applyChange reports completion.
     */
    private long loadingRevision;
    /**
     * Stays -1 until a change is drawn. Search feeding, view restore, resume, caching and the
     * opening log all wait until it equals container.graphRevision().
     */
    private long drawnRevision = -1;
    /**
     * Nanosecond timestamps for the opening log. The first session measures from construction, and
     * later sessions reset openedAt.
     */
    private long openedAt = System.nanoTime();
    private long sessionAt;
    private long firstFrameAt;
    private long receivedAt;
    private boolean openingMeasured;
    private boolean reusedMap;
    @Nullable
    private ReturnState resuming;
    private boolean resumeRequested;
    private boolean resumeAsScratch;
    /**
     * A graph change being applied across frames. While it is non-null, search feeding, view
     * restore, resume and caching all wait.
     */
    private StarmapSessionRows.Change pendingChange;
    private boolean viewReady;
    /**
     * View received from the server. It is held until the snapshot is fully drawn and then
     * reapplied if the drawn revision changed after the first restore.
     */
    @Nullable
    private NBTTagCompound openingView;
    private long openingViewRevision;
    /**
     * Last view sent; saveView sends only when a new view differs from it.
     */
    @Nullable
    private NBTTagCompound savedView;
    private int ticks;
    private long lastPanelFrame;
    /**
     * Slide-in progress of the side panels, from 0 to 1.
     */
    private float panelTime;
    private boolean duplicateDraft;
    @Nullable
    private StarmapChart.Node selected;
    /**
     * A definition whose node should be selected and centred once it appears; followDeadline is
     * the tick after which the wait is dropped.
     */
    @Nullable
    private AEItemKey follow;
    private boolean followDraft;
    private int followDeadline;
    /**
     * Component that owns the current mouse press; drag and release events go only to it.
     */
    private Press press = Press.NONE;
    /**
     * Terminal resource captured at press time so it can be dropped into the editor on release.
     */
    @Nullable
    private AEKey dragResource;
    @Nullable
    private StarmapChart.Node pressedNode;
    /**
     * Press point and last drag point in viewport coordinates. moved turns true once the cursor is
     * more than 4 pixels from the press point in Manhattan distance.
     */
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private boolean moved;
    /**
     * Glide velocity in viewport pixels per second. glideFrame is the time of the last glide step,
     * and 0 means no glide is running. dragSample is the time of the last drag movement.
     */
    private double glideX;
    private double glideY;
    private long dragSample;
    private long glideFrame;

    /**
     * The terminal is built first because the inventory panel takes its interactions. Controls
     * receive the chart that exists at construction, and openNetwork re-points them later.
     */
    public GuiStarmap(ContainerStarmap container, InventoryPlayer inventory) {
        super(container, inventory);
        this.inventory = inventory;
        this.terminal = new StarmapTerminalPanel(this, container);
        this.bag = new StarmapInventoryPanel(container, inventory);
        bag.setTerminalInteraction(terminal.interactions());
        this.editor = new StarmapEditorPanels(this, this::locate);
        this.controls = new StarmapControls(this, this::filter, this::toggleJei, this::searchFields, chart,
                container::sendCommand, this::closeEditor);
    }

    /**
     * Static, so the JEI integration can install the bridge before any screen exists.
     */
    public static void installJei(StarmapJeiBridge bridge) {
        jeiBridge = bridge;
    }

    /**
     * Drops every cached chart, the return state and the connection reference together.
     */
    public static void clearNetworkCache() {
        maps.clear();
        previousState = null;
        cachedConnection.clear();
    }

    /**
     * Returns null when the key is missing or is not a compound tag.
     */
    @Nullable
    private static AEItemKey readDefinition(NBTTagCompound event, String key) {
        return event.func_150297_b(key, Constants.NBT.TAG_COMPOUND)
                ? AEItemKey.fromTag(event.func_74775_l(key))
                : null;
    }

    /**
     * Resets GlStateManager and RenderHelper state for GUI layers. The draw pass calls it before
     * the Forge background event, before the panels, and before the cursor item and tooltip, so
     * each layer starts from the same state.
     */
    static void beginGuiLayer() {
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179143_c(515);
        GlStateManager.func_179086_m(0x100);
        GlStateManager.func_179097_i();
        RenderHelper.func_74518_a();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Starts a session for the container's network. It resolves the return state, swaps in a
     * cached or fresh chart, strips rows local to the earlier session, and asks the container for
     * a snapshot relative to the cached data.
     */
    private void openNetwork() {
        // A new connection makes every cached chart and the return state invalid.
        if (cachedConnection.get() != field_146297_k.func_147114_u()) {
            maps.clear();
            previousState = null;
            cachedConnection = new WeakReference<>(field_146297_k.func_147114_u());
        }
        // Resuming needs a return from a sub-screen and saved state from the same device. The
        // saved state is consumed in every case.
        resuming = container.isReturnedFromSubScreen() && previousState != null
                && previousState.device().equals(container.deviceId()) ? previousState : null;
        previousState = null;
        resumeRequested = false;
        // The saved search array was built from these same fields on close, so the two lengths
        // match.
        if (resuming != null) {
            var fields = controls.getSearches();
            for (int i = 0; i < fields.length; i++) {
                fields[i].func_146180_a(resuming.searches()[i]);
            }
        }
        // Only sessions after the first reset openedAt; the first keeps the construction time, so
        // its log includes screen setup.
        if (sessionAt != 0) {
            openedAt = System.nanoTime();
        }
        sessionAt = System.nanoTime();
        receivedAt = 0;
        firstFrameAt = 0;
        openingMeasured = false;
        // The entry leaves the cache while in use; cacheNetwork puts it back on close if the state
        // is consistent.
        var cached = maps.remove(container.networkId());
        reusedMap = cached != null;
        chart.cancelLoading();
        chart = cached == null ? new StarmapChart() : cached.chart();
        if (cached == null) {
            chart.deferSearch();
        } else if (resuming == null) {
            // Without a resume, rows local to the last session are removed, interaction state is
            // reset, and the removal is applied to the chart with no time limit.
            var removed = cached.rows().removeSessionRows(false);
            chart.resetInteraction();
            if (!removed.removed().isEmpty()) {
                chart.applyChange(removed, Long.MAX_VALUE);
            }
        }
        pendingSearch = null;
        searchRequested = chart.searchReady();
        controls.chart = chart;
        controls.modifier.chart = chart;
        // viewport comes from func_73866_w_, which therefore must have run before a session opens.
        chart.setViewport(viewport.width(), viewport.height());
        selected = null;
        follow = null;
        pendingChange = null;
        // A cached chart already watches the graph, so receiveEvents polls for updates rather than
        // starting them.
        watchingGraph = cached != null;
        // Matching the cached rows' revision keeps the steps that wait on drawnRevision from
        // blocking.
        drawnRevision = cached == null ? -1 : cached.rows().revision();
        // When another device opened the cached chart, a second removal with argument true is
        // applied. Its draft version is then not sent, and 0 is passed instead.
        var sameDevice = cached != null && cached.device().equals(container.deviceId());
        if (cached != null && !sameDevice) {
            var removed = cached.rows().removeSessionRows(true);
            if (!removed.removed().isEmpty()) {
                chart.applyChange(removed, Long.MAX_VALUE);
            }
            drawnRevision = cached.rows().revision();
        }
        // Passes back the cached rows, revision and blocks, the draft version only for the same
        // device, and whether search data is already loaded.
        container.requestSnapshot(cached == null ? null : cached.rows(), cached == null ? 0 : cached.revision(),
                cached == null ? null : cached.blocks(), sameDevice,
                sameDevice ? cached.draftVersion() : 0, chart.searchReady());
        chart.setSearch(controls.searchText(0), controls.searchText(1), controls.searchText(2));
        // If search was used in an earlier session and this chart lacks search data, it is
        // requested now.
        if (searchWanted && !searchRequested) {
            prefetchSearch();
        }
    }

    /**
     * Stores the chart only in a consistent state: same connection, a valid network id, graph
     * ready, no change in progress, drawn revision equal to the graph revision, and no search rows
     * pending. Otherwise the chart is not stored, and since openNetwork removed its entry, it is
     * lost.
     */
    private void cacheNetwork(boolean preserveInteraction) {
        if (cachedConnection.get() == null || cachedConnection.get() != field_146297_k.func_147114_u()
                || container.networkId() < 0 || !container.graphReady()
                || pendingChange != null || drawnRevision != container.graphRevision()
                || pendingSearch != null) {
            return;
        }
        var rows = container.sessionRows();
        // Without preserveInteraction, local session rows and interaction are stripped before
        // caching. A server-driven return keeps them so the resumed screen finds them.
        if (!preserveInteraction) {
            var local = rows.removeSessionRows(false);
            chart.resetInteraction();
            if (!local.removed().isEmpty()) {
                chart.applyChange(local, Long.MAX_VALUE);
            }
        }
        maps.putAndMoveToLast(container.networkId(), new CachedMap(chart, rows, container.clientRevision(),
                container.clientBlocks(), container.deviceId(), container.clientDraftVersion()));
        // Keeps at most four entries, dropping the least recently stored first; storing a fifth
        // network id evicts the oldest.
        while (maps.size() > 4) {
            maps.removeFirst();
        }
    }

    public AETextField[] getTextFields() {
        return controls.getSearches();
    }

    private void stopGlide() {
        glideY = glideX = 0;
        glideFrame = 0;
    }

    /**
     * Pans from the last point to (x, y) and turns the step into a glide velocity. seconds has an
     * 8 ms floor, and the second term caps speed at 480 pixels per second. Example: a 10-pixel
     * step after 16 ms gives min(62.5, 48) = 48, so glideX = 480.
     */
    private void dragMap(int x, int y, long now) {
        int dx = x - lastX;
        int dy = y - lastY;
        if (dx == 0 && dy == 0) {
            return;
        }
        chart.pan(lastX, lastY, x, y);
        var seconds = Math.max(0.008, (now - dragSample) * 1.0e-9);
        var scale = Math.min(1 / seconds, 480 / Math.hypot(dx, dy));
        glideX = dx * scale;
        glideY = dy * scale;
        lastX = x;
        lastY = y;
        dragSample = now;
    }

    /**
     * Applies exponential decay with a 65 ms time constant. dt is the decay integrated over the
     * elapsed time, so velocity times dt is the distance covered. Example: 480 px/s with 16 ms
     * elapsed gives decay ≈ 0.782 and dt ≈ 0.0142 s, a pan of about 6.8 pixels and a new velocity
     * of about 375.
     */
    private void advanceGlide(long now) {
        if (glideFrame == 0) {
            return;
        }
        var decay = Math.exp(-(now - glideFrame) / 65.0e6);
        var dt = 65.0e-3 * (1 - decay);
        var x = viewport.width() / 2.0;
        var y = viewport.height() / 2.0;
        chart.pan(x, y, x + glideX * dt, y + glideY * dt);
        glideFrame = now;
        glideX *= decay;
        glideY *= decay;
        // Below 3 pixels per second the glide ends and glideFrame returns to 0.
        if (Math.hypot(glideX, glideY) < 3) {
            stopGlide();
        }
    }

    /**
     * Runs from both the tick and the draw pass, so loading advances every frame. Preload, change
     * application and search feeding share one deadline 3 ms ahead, and unfinished work resumes on
     * the next call.
     */
    private void receiveEvents() {
        if (container.takeNewSession()) {
            openNetwork();
        }
        // Records when the snapshot first becomes complete, for the opening log.
        if (receivedAt == 0 && container.snapshotComplete()) {
            receivedAt = System.nanoTime();
        }
        var deadline = System.nanoTime() + 3_000_000L;
        if (container.incomingRows() != null) {
            chart.preload(container.incomingRows(), deadline);
        }
        // The first ready graph starts update streaming; after that, a new change is polled only
        // when the previous one is fully applied.
        if (!watchingGraph) {
            if (container.graphReady()) {
                pendingChange = container.startGraphUpdates();
                loadingRevision = container.graphRevision();
                watchingGraph = true;
            }
        } else if (pendingChange == null) {
            pendingChange = container.pollGraphUpdates();
            loadingRevision = container.graphRevision();
        }
        // applyChange returns true once done. Until then, pendingChange stays set and
        // drawnRevision keeps the older revision.
        if (pendingChange != null && chart.applyChange(pendingChange, deadline)) {
            drawnRevision = loadingRevision;
            pendingChange = null;
            // Nodes may have been replaced, so the selection is looked up again: materials by
            // item, others through chart.current. A vanished selection closes the detail popup.
            if (selected != null) {
                selected = selected.material() ? chart.findMaterial(selected.item()) : chart.current(selected);
                if (selected == null) {
                    controls.closeDetail();
                } else if (editor.isOpen()) {
                    chart.prefer(selected);
                }
                checkDetail();
            }
        }
        // New search data restarts feeding from row 0.
        var search = container.takeSearchUpdates();
        if (search != null) {
            pendingSearch = search;
            searchOffset = 0;
        }
        // Search rows are fed only while the graph is fully drawn, so they land on current nodes.
        if (pendingChange == null && drawnRevision == container.graphRevision()) {
            if (pendingSearch != null) {
                searchOffset = chart.acceptSearch(pendingSearch, searchOffset, deadline);
                if (searchOffset == pendingSearch.size()) {
                    pendingSearch = null;
                }
            }
            // finishSearch runs once every row is accepted and the container reports search
            // loaded.
            if (pendingSearch == null && container.searchLoaded()) {
                chart.finishSearch();
            }
        }
        var variantsChanged = false;
        // Drains all queued events. Each is an NBT compound whose event string selects the
        // handler, and unknown names are ignored.
        for (var event = container.pollEvent(); event != null; event = container.pollEvent()) {
            switch (event.func_74779_i("event")) {
                case "reset" -> {
                    chart.clearSelection();
                    controls.modifier.close();
                    hideEditor();
                    controls.closeDetail();
                    selected = null;
                    follow = null;
                }
                case "view" -> {
                    // While resuming, the saved view and JEI flag override the ones the server
                    // sends.
                    var view = resuming == null ? event.func_74775_l("view") : resuming.view();
                    // Remembered together with the revision drawn now, so it can be reapplied once
                    // the snapshot finishes drawing.
                    openingView = view;
                    openingViewRevision = drawnRevision;
                    chart.restoreView(view);
                    jei = hasJei && (resuming == null ? view.func_74767_n("jei") : resuming.jei());
                    viewReady = true;
                }
                case "editor" -> {
                    controls.modifier.close();
                    openEditor(event);
                }
                case "detail" -> {
                    var def = AEItemKey.fromTag(event.func_74775_l("definition"));
                    var node = def == null ? null
                            : chart.find(def, event.func_74767_n("draft"));
                    // Details are only shown for nodes that are still visible on the map.
                    if (node != null && node.visible()) {
                        selected = node;
                        controls.detail(event, node, (int) node.screenX(), (int) node.screenY());
                    }
                }
                case "uploadTarget" -> editor.acceptUploadTarget(event.func_74762_e("revision"),
                        event.func_74779_i("name"));
                // Binds a row reference to its item; the pattern picker refreshes once after all
                // events rather than per event.
                case "variantItem" -> {
                    var definition = readDefinition(event, "definition");
                    if (definition != null) {
                        chart.bind(event.func_186857_a("ref"), definition);
                        variantsChanged = true;
                    }
                }
                case "preview" -> editor.acceptPreview(event.func_74762_e("revision"),
                        readDefinition(event, "definition"));
                case "counts" -> editor.updateCounts(event.func_74762_e("writable"), event.func_74762_e("readonly"));
                case "targets" -> editor.targets(event.func_74779_i("mapping"), event.func_74767_n("processing"));
                // The translated text takes the changed and skipped counts as arguments and is
                // followed by one line per retained string.
                case "notice" -> {
                    var text = I18n.func_135052_a(event.func_74779_i("key"),
                            event.func_74762_e("changed"), event.func_74762_e("skipped"));
                    var retained = event.func_150295_c("retained", Constants.NBT.TAG_STRING);
                    var message = new StringBuilder(text);
                    for (int i = 0; i < retained.func_74745_c(); i++) {
                        message.append("\n").append(retained.func_150307_f(i));
                    }
                    controls.notice(message.toString());
                }
                default -> {
                }
            }
        }
        if (variantsChanged) {
            patterns.refreshItems();
        }
        // Once the snapshot is complete and drawn, the opening view is reapplied if graph changes
        // arrived after its first restore. Clearing openingView then allows saveView to send
        // views.
        if (openingView != null && container.snapshotComplete() && drawnRevision == container.graphRevision()
                && pendingChange == null) {
            if (openingViewRevision != drawnRevision) {
                chart.restoreView(openingView);
            }
            openingView = null;
        }
        // Resuming waits for the same fully drawn state so saved nodes can be found.
        // resumeRequested prevents a second request before the editor event arrives.
        if (resuming != null && !resumeRequested && container.snapshotComplete()
                && pendingChange == null && drawnRevision == container.graphRevision()) {
            resumeEditor(resuming);
        }
        // A followed node may take several updates to appear. Once found it is selected and
        // preferred, and centred only if visible. The follow is dropped after followDeadline
        // passes.
        if (follow != null) {
            var node = chart.find(follow, followDraft);
            if (node != null) {
                selected = node;
                chart.prefer(node);
                if (node.visible()) {
                    stopGlide();
                    chart.center(node);
                }
                follow = null;
            } else if (ticks > followDeadline) {
                follow = null;
            }
        }
    }

    /**
     * Rebuilds the viewport from field_146297_k and resizes the chart to it. It also enables LWJGL
     * key repeat, which is disabled again on close, and lays out the panels.
     */
    @Override
    public void func_73866_w_() {
        field_146999_f = field_146294_l;
        field_147000_g = field_146295_m;
        super.func_73866_w_();
        // The coordinates of open elements are specified in the coordinate system of the viewport.
        field_147009_r = field_147003_i = 0;
        viewport = StarmapViewport.from(field_146297_k);
        chart.setViewport(viewport.width(), viewport.height());
        Keyboard.enableRepeatEvents(true);
        layout();
    }

    /**
     * Controls are always laid out; the side panels only while the editor is open, placed by a
     * smoothstep of panelTime. Example: panelTime 0.25 gives 0.0625 × 2.5 ≈ 0.156, so the panels
     * start slowly and settle gently.
     */
    private void layout() {
        var w = viewport.width();
        var h = viewport.height();
        controls.layout(w, h);
        if (!editor.isOpen()) {
            return;
        }
        var progress = panelTime * panelTime * (3 - 2 * panelTime);
        terminal.layout(w, h, progress);
        editor.layout(w, h, progress);
        bag.layout(w, h, progress);
    }

    /**
     * A filter can hide the selected node, so the detail popup is checked afterwards.
     */
    private void filter(int value) {
        chart.setFilter(value);
        checkDetail();
    }

    /**
     * Marks search as wanted and sends at most one request per session, and only when the network
     * id is valid.
     */
    void prefetchSearch() {
        searchWanted = true;
        if (!searchRequested && container.networkId() >= 0) {
            searchRequested = true;
            container.requestSearch();
        }
    }

    /**
     * Search edits stop any glide, reapply the three search texts and recheck the selection's
     * visibility.
     */
    private void searchFields() {
        prefetchSearch();
        stopGlide();
        chart.setSearch(controls.searchText(0), controls.searchText(1), controls.searchText(2));
        checkDetail();
    }

    private void checkDetail() {
        if (selected != null && !selected.visible()) {
            controls.closeDetail();
        }
    }

    /**
     * Lets the editor jump to a key, with duplicateDraft choosing between draft and saved node. A
     * hidden or missing node only produces a notice.
     */
    private void locate(AEItemKey key) {
        var node = chart.find(key, duplicateDraft);
        if (node != null && node.visible()) {
            activate(node, true);
        } else {
            controls.notice(I18n.func_135052_a("gui.ae2.starmap.hidden"));
        }
    }

    /**
     * Each tick drains events, ticks the panels, and every 15 ticks offers the view for saving.
     */
    @Override
    public void func_73876_c() {
        super.func_73876_c();
        ticks++;
        receiveEvents();
        terminal.tick();
        editor.tick();
        controls.tick();

        // Periodically persist the current view.
        if (ticks % 15 == 0) {
            saveView();
        }
    }

    /**
     * Re-selects the saved node, then asks the server to reopen the editor as it was. It edits the
     * saved definition if that still exists and the state resumes its source. Otherwise it opens
     * the material editor if the origin was a material and a material is selected, or else a blank
     * editor at the saved workspace point or the chart's import point. Without saved editor state,
     * resuming ends here.
     */
    private void resumeEditor(ReturnState saved) {
        var old = saved.selected();
        selected = old == null ? null : old.material() ? chart.findMaterial(old.item()) : chart.current(old);
        if (selected != null) {
            chart.prefer(selected);
        }
        var state = saved.editor();
        if (state == null) {
            resuming = null;
            return;
        }
        var args = new NBTTagCompound();
        var draft = "draft".equals(state.origin());
        var key = state.definition();
        var existing = key != null && state.resumesSource() && chart.find(key, draft) != null;
        resumeRequested = true;
        // With no existing source, openEditor restores the saved state as scratch content.
        resumeAsScratch = !existing;
        if (existing) {
            args.func_74782_a("definition", Objects.requireNonNull(key).toTag());
            args.func_74757_a("draft", draft);
            container.sendCommand("edit", args);
        } else if ("material".equals(state.origin()) && selected != null && selected.material()) {
            args.func_74782_a("item", selected.item().toTagGeneric());
            container.sendCommand("material", args);
        } else {
            var point = saved.workspace() == null ? chart.importPoint() : saved.workspace();
            args.func_74780_a("anchorX", point.x());
            args.func_74780_a("anchorY", point.y());
            container.sendCommand("blank", args);
        }
    }

    @Override
    public ProviderSelectionOverlay<?> getProviderSelectionOverlay() {
        return editor.providerPicker();
    }

    /**
     * Handles the server's editor event. It opens the panels, starting the slide only if they were
     * closed, and clears the workspace. Then the origin decides: unsaved opens a workspace at the
     * anchor or import point, an existing definition is followed until found, and a material
     * origin centres the selection.
     */
    private void openEditor(NBTTagCompound event) {
        stopGlide();
        if (!editor.isOpen()) {
            panelTime = 0;
            lastPanelFrame = 0;
        }
        var origin = event.func_74779_i("origin");
        var def = readDefinition(event, "definition");
        var duplicate = readDefinition(event, "duplicate");
        duplicateDraft = event.func_74767_n("duplicateDraft");
        editor.open(origin, def, StarmapPatternForm.read(event.func_74775_l("form")),
                event.func_74762_e("writable"), event.func_74762_e("readonly"), duplicate);
        terminal.setVisible(true);
        controls.closeDetail();
        chart.clearWorkspace();
        follow = null;
        if (origin.equals("unsaved")) {
            selected = null;
            var point = event.func_74764_b("anchorX") && event.func_74764_b("anchorY")
                    ? new StarmapChart.MapPoint(event.func_74769_h("anchorX"), event.func_74769_h("anchorY"))
                    : chart.importPoint();
            chart.openWorkspace(point);
        } else if (duplicate == null && def != null) {
            follow = def;
            followDraft = origin.equals("draft");
            followDeadline = ticks + 80;
        } else if (origin.equals("material") && selected != null) {
            chart.center(selected);
        }
        // A pending resume finishes here: the saved editor state is restored, a failed restore
        // shows a stale notice, and the panels appear fully open without sliding.
        if (resumeRequested && resuming != null) {
            var state = resuming.editor();
            if (state != null) {
                if (!editor.restore(state, resumeAsScratch)) {
                    controls.notice(I18n.func_135052_a("gui.ae2.Starmap.stale"));
                }
            }
            panelTime = 1;
            lastPanelFrame = 0;
            resumeRequested = false;
            resuming = null;
        }
        layout();
    }

    /**
     * Opens the processing amount screen for one stack; the setter receives the edited stack.
     */
    void editPatternAmount(GenericStack stack, Consumer<GenericStack> setter) {
        switchToScreen(new GuiSetProcessingPatternAmount(this, stack, setter,
                TextComponentItemStack.of(AEBlocks.PATTERN_STARMAP_DISPATCHER.stack())));
    }

    /**
     * Clears any pending resume, tells the server only when the editor was open, then hides the
     * panels locally.
     */
    private void closeEditor() {
        resuming = null;
        resumeRequested = false;
        if (editor.isOpen()) {
            container.sendCommand("close", new NBTTagCompound());
        }
        hideEditor();
    }

    /**
     * Marks a locally opened sub-screen so closing this screen keeps its state. Server-driven
     * switches are skipped because they save a ReturnState instead, and the flag is only set while
     * the player's field_71070_bA is this container.
     */
    public void prepareLocalSubScreen() {
        if (OpenGuiPacket.isServerGuiSwitchSource(this)) {
            return;
        }
        var player = field_146297_k.field_71439_g;
        if (player != null && player.field_71070_bA == container) {
            openingSubScreen = true;
            press = Press.NONE;
            stopGlide();
        }
    }

    private void hideEditor() {
        patterns.close();
        chart.clearWorkspace();
        editor.close();
        terminal.setVisible(false);
        follow = null;
        press = Press.NONE;
    }

    /**
     * Nothing is sent before the server's view has arrived and been reapplied, so the default view
     * cannot overwrite the stored one. The JEI flag is stored inside the view.
     */
    private void saveView() {
        if (!viewReady || openingView != null) {
            return;
        }
        var view = chart.saveView();
        view.func_74757_a("jei", jei);
        // Only send the view when it differs from the last one sent.
        if (!view.equals(savedView)) {
            var args = new NBTTagCompound();
            args.func_74782_a("view", view);
            container.sendCommand("view", args);
            savedView = view;
        }
    }

    @Override
    protected void beforeSwitchToScreen(AEBaseGui<?> screen) {
        openingSubScreen = true;
        press = Press.NONE;
        stopGlide();
    }

    /**
     * Unless a sub-screen is opening, this stops loading and saves the view. A server-driven
     * switch with a known device records a ReturnState, and any other close shuts the editor. The
     * chart is then cached, keeping local rows only when returning. Focus and key repeat are reset
     * on every close.
     */
    @Override
    public void func_146281_b() {
        if (!openingSubScreen) {
            chart.cancelLoading();
            saveView();
            var returning = OpenGuiPacket.isServerGuiSwitchSource(this) && container.deviceId() != null;
            if (returning) {
                var fields = controls.getSearches();
                var searches = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    searches[i] = fields[i].func_146179_b();
                }
                previousState = new ReturnState(Objects.requireNonNull(container.deviceId()), editor.snapshot(),
                        selected, searches, chart.currentView(), jei, chart.workspacePoint());
            } else {
                previousState = null;
                closeEditor();
            }
            cacheNetwork(returning);
        }
        openingSubScreen = false;
        controls.blurSearch();
        terminal.blur();
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    /**
     * Selects and prefers the node, and inactive nodes get nothing more. A material opens the
     * material editor when editing, or else a local detail popup with the terminal's stock. Other
     * nodes send an edit or detail command, identified by row and ref when the id key is a UUID
     * and by definition otherwise. Non-edit actions close the editor first.
     */
    void activate(StarmapChart.Node node, boolean edit) {
        resuming = null;
        resumeRequested = false;
        selected = node;
        chart.prefer(node);
        controls.closeDetail();
        if (node.inactive()) {
            return;
        }
        var args = new NBTTagCompound();
        if (node.material()) {
            if (edit) {
                args.func_74782_a("item", node.item().toTagGeneric());
                container.sendCommand("material", args);
            } else {
                closeEditor();
                args.func_74757_a("material", true);
                args.func_74772_a("stock", terminal.amount(node.item()));
                controls.detail(args, node, (int) node.screenX(), (int) node.screenY());
            }
        } else {
            if (!edit) {
                closeEditor();
            }
            if (node.id.key() instanceof UUID ref) {
                args.func_74768_a("row", node.rowId);
                args.func_186854_a("ref", ref);
            } else {
                args.func_74782_a("definition", Objects.requireNonNull(node.definition()).toTag());
            }
            args.func_74757_a("draft", node.draft());
            container.sendCommand(edit ? "edit" : "detail", args);
        }
    }

    /**
     * Drains events, advances the panel slide and the glide, and drags the map, then draws in
     * layers. The order is the chart in scaled viewport space, the JEI bridge, the Forge
     * background event, the panels and controls, the Forge foreground event, and finally the
     * cursor item and tooltip. This order decides what covers what.
     */
    @Override
    public void func_73863_a(int guiX, int guiY, float partialTicks) {
        receiveEvents();
        if (editor.isOpen() && panelTime < 1) {
            // Advance the panel slide-in animation by elapsed real time.
            var now = System.nanoTime();
            if (lastPanelFrame != 0) {
                // Elapsed time is capped at 50 ms, so one stalled frame advances the 420 ms slide
                // by at most about 12 percent.
                var elapsed = Math.min(now - lastPanelFrame, 50_000_000L);
                panelTime = Math.min(1, panelTime + elapsed / 420_000_000f);
            }
            lastPanelFrame = now;
        }
        layout();
        int x = (int) viewport.mouseX(Mouse.getX()), y = (int) viewport.mouseY(Mouse.getY());
        var now = System.nanoTime();
        advanceGlide(now);
        if (press == Press.MAP && Mouse.isButtonDown(0)) {
            // Only start dragging the map once the cursor has moved past a small threshold.
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 4;
            if (moved) {
                dragMap(x, y, now);
            }
        }
        chart.animateZoom(System.nanoTime());
        var overJei = overJei(guiX, guiY);
        // When anything else owns the pointer, the chart receives -100000 as the position, so no
        // node shows hover.
        var blocked = terminal.draggingPopup() || patterns.isOpen() || editor.choosingProvider() || overJei
                || controls.contains(x, y) || overPanels(x, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179139_a(viewport.renderScale(), viewport.renderScale(), 1);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        chart.draw(blocked ? -100_000.0 : x, blocked ? -100_000.0 : y, selected, terminal::amount);
        GlStateManager.func_179121_F();
        jeiBridge.draw(this);
        beginGuiLayer();
        GlStateManager.func_179126_j();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.BackgroundDrawnEvent(this));
        beginGuiLayer();
        GlStateManager.func_179094_E();
        GlStateManager.func_179139_a(viewport.renderScale(), viewport.renderScale(), 1);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        if (editor.isOpen()) {
            editor.setBlankCount(terminal.amount(AEItemKey.of(AEItems.BLANK_PATTERN.asItem())));
            terminal.render(x, y, partialTicks);
            bag.draw(x, y);
            // The editor receives a hover position only when no picker, JEI overlay, control or
            // provider chooser covers it.
            var editorHover = !patterns.isOpen() && !overJei && !controls.contains(x, y)
                    && !editor.choosingProvider();
            editor.draw(editorHover ? x : -100_000, editorHover ? y : -100_000);
        }
        if (selected != null && selected.visible()) {
            controls.anchorDetail(selected);
        }
        controls.draw(x, y, chart.filter(), jeiEnabled());
        terminal.drawPopup(x, y);
        editor.drawPicker(x, y);
        patterns.draw(x, y);
        GlStateManager.func_179121_F();
        restoreStateForVanillaItemRender();
        MinecraftForge.EVENT_BUS.post(new GuiContainerEvent.DrawForeground(this, guiX, guiY));
        GlStateManager.func_179094_E();
        GlStateManager.func_179139_a(viewport.renderScale(), viewport.renderScale(), 1);
        drawCursor(x, y, overJei);
        GlStateManager.func_179121_F();
        GlStateManager.func_179145_e();
        GlStateManager.func_179126_j();
        RenderHelper.func_74519_b();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        drawGuiAreaOverlays();
        recordOpening();
    }

    /**
     * Logs opening times once per session, in milliseconds from openedAt. It waits for the first
     * drawn frame, the snapshot arrival, and a fully drawn graph with no search pending.
     * firstFrameAt is set once the chart has nodes or an empty complete graph is drawn, and the
     * log is written only when opening took at least 2 s or debug logging is on.
     */
    private void recordOpening() {
        if (openingMeasured || sessionAt == 0) {
            return;
        }
        var now = System.nanoTime();
        if (firstFrameAt == 0 && (chart.count(0) > 0 || container.snapshotComplete()
                && watchingGraph && pendingChange == null)) {
            firstFrameAt = now;
        }
        if (firstFrameAt == 0 || receivedAt == 0 || pendingChange != null
                || drawnRevision != container.graphRevision() || pendingSearch != null) {
            return;
        }
        openingMeasured = true;
        var format = "Starmap grid %d: cached=%s, patterns=%d, session=%d ms, "
                + "first frame=%d ms, snapshot received=%d ms, complete=%d ms";
        if (now - openedAt >= 2_000_000_000L || AELog.isDebugLogEnabled()) {
            AELog.info(format, container.networkId(), reusedMap, chart.count(0),
                    (sessionAt - openedAt) / 1_000_000L,
                    (firstFrameAt - openedAt) / 1_000_000L,
                    (receivedAt - openedAt) / 1_000_000L,
                    (now - openedAt) / 1_000_000L);
        }
    }

    @Override
    public void renderSlotHighlight(Slot slot) {
        super.renderSlotHighlight(slot);
    }

    /**
     * Sends a pickup click for the slot after clearing any slot drag in progress.
     */
    void clickModifierSlot(Slot slot, int button) {
        resetSlotDrag();
        func_184098_a(slot, slot.field_75222_d, button, ClickType.PICKUP);
    }

    /**
     * Draws a slot of an editor panel and restores the GUI render state afterwards.
     */
    void drawEditorSlot(Slot slot, boolean hovered) {
        if (slot instanceof AppEngSlot aeSlot) {
            drawAppEngSlotBackground(aeSlot);
        }
        restoreStateForVanillaItemRender();
        func_146977_a(slot);
        if (hovered) {
            renderSlotHighlight(slot);
        }
        RenderHelper.func_74518_a();
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Coordinates are halved because of the 2× scale. The carried item is drawn 8 pixels up and
     * left of the cursor with its z level set to 0, and the finally block restores that level and
     * the render state even if item rendering throws.
     */
    private void drawCursor(int x, int y, boolean overJei) {
        var carried = inventory.func_70445_o();
        GlStateManager.func_179094_E();
        // The cursor item and tooltip are drawn in half-scale coordinates.
        GlStateManager.func_179152_a(2, 2, 1);
        if (!carried.func_190926_b()) {
            beginGuiLayer();
            restoreStateForVanillaItemRender();
            var previousItemZ = field_146296_j.field_77023_b;
            try {
                field_146296_j.field_77023_b = 0;
                RenderHelper.func_74520_c();
                field_146296_j.func_180450_b(carried, x / 2 - 8, y / 2 - 8);
                field_146296_j.func_180453_a(field_146289_q, carried, x / 2 - 8, y / 2 - 8, null);
            } finally {
                field_146296_j.field_77023_b = previousItemZ;
                RenderHelper.func_74518_a();
                GlStateManager.func_179097_i();
                GlStateManager.func_179131_c(1, 1, 1, 1);
            }
        }
        // A tooltip shows when not over JEI and either nothing is carried or the cursor is on a
        // replacement mark.
        if (!overJei && (carried.func_190926_b() || controls.modifier.markAt(x / 2, y / 2) != null)) {
            var lines = tooltip(x, y);
            if (!lines.isEmpty()) {
                beginGuiLayer();
                GuiUtils.drawHoveringText(lines, x / 2, y / 2, viewport.width() / 2, viewport.height() / 2, -1,
                        field_146289_q);
            }
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Picks the tooltip owner in a fixed priority: terminal popups and toolbar, pattern picker,
     * provider chooser, controls, the open panels, and finally the chart node under the cursor. A
     * node's item tooltip gains a line when it has more than one variant and another when it is
     * inactive.
     */
    private List<String> tooltip(int x, int y) {
        if (terminal.hasSettingPopup() || terminal.draggingPopup() || terminal.toolbarAt(x, y)) {
            return terminal.tooltip(x, y);
        }
        if (patterns.isOpen()) {
            return patterns.tooltip(x, y);
        }
        if (editor.choosingProvider()) {
            return editor.tooltip(x, y);
        }
        if (controls.contains(x, y)) {
            return controls.tooltip(x, y);
        }
        if (editor.isOpen()) {
            if (editor.contains(x, y)) {
                return editor.tooltip(x, y);
            }
            if (terminal.bounds().contains(x, y)) {
                return terminal.tooltip(x, y);
            }
            if (bag.bounds().contains(x, y)) {
                return bag.tooltip(x, y);
            }
        }
        var node = chart.hit(x, y);
        if (node == null) {
            return ObjectLists.emptyList();
        }
        var lines = new ObjectArrayList<String>();
        for (var line : AEKeyRendering.getTooltip(node.item())) {
            lines.add(line.func_150254_d());
        }
        if (node.variantCount() > 1) {
            lines.add(I18n.func_135052_a("gui.ae2.starmap.compound", node.variantCount()));
        }
        if (node.inactive()) {
            lines.add(I18n.func_135052_a("gui.ae2.Starmap.inactive"));
        }
        return lines;
    }

    private boolean overPanels(int x, int y) {
        return editor.isOpen() && (terminal.bounds().contains(x, y)
                || editor.contains(x, y) || bag.bounds().contains(x, y));
    }

    /**
     * False whenever JEI is absent or switched off.
     */
    private boolean overJei(int x, int y) {
        return jeiEnabled() && jeiBridge.over(this, x, y);
    }

    /**
     * Asks the server for a blank editor anchored at the map point under (x, y), cancelling any
     * pending resume.
     */
    private void openBlankEditor(int x, int y) {
        resuming = null;
        resumeRequested = false;
        var point = chart.pointAt(x, y);
        var args = new NBTTagCompound();
        args.func_74780_a("anchorX", point.x());
        args.func_74780_a("anchorY", point.y());
        container.sendCommand("blank", args);
    }

    @Nullable
    StarmapChart.Node editorVariant(AEItemKey key, boolean draft) {
        return chart.find(key, draft);
    }

    /**
     * Asks the server for the items of the given rows; the answers arrive as variantItem events.
     */
    private void requestVariants(int[] ids) {
        var args = new NBTTagCompound();
        args.func_74783_a("rows", ids);
        container.sendCommand("variantItems", args);
    }

    /**
     * Removes focus from the terminal, editor and search fields before opening the picker, and
     * halves the anchor into the picker's coordinates.
     */
    void choosePattern(StarmapChart.Node target, Rectangle anchor, boolean edit) {
        terminal.blur();
        editor.blurText();
        controls.blurSearch();
        // The pattern picker works in half-scale coordinates.
        patterns.open(target, new Rectangle(anchor.x / 2, anchor.y / 2, anchor.width / 2, anchor.height / 2),
                viewport.width() / 2, viewport.height() / 2, edit);
    }

    /**
     * The picker may hold a node from before a graph change, so it is resolved to the current one;
     * a missing or hidden node yields a stale notice.
     */
    private void choosePattern(StarmapChart.Node stalePointer, boolean edit) {
        var node = chart.current(stalePointer);
        if (node != null && node.visible()) {
            activate(node, edit);
        } else {
            controls.notice(I18n.func_135052_a("gui.ae2.Starmap.stale"));
        }
    }

    /**
     * Resets press state and glide and records the press point. The click then goes to one owner
     * in priority order: JEI toggle, pattern picker, JEI overlay, terminal popup, provider
     * chooser, search history, control matches and controls, the open panels, and last the map for
     * left or right buttons. The owner is stored in press so drag and release follow it.
     */
    @Override
    protected void func_73864_a(int guiX, int guiY, int button) {
        int x = eventX(), y = eventY();
        press = Press.NONE;
        stopGlide();
        dragSample = System.nanoTime();
        moved = false;
        downX = lastX = x;
        downY = lastY = y;
        if (controls.jeiToggleAt(x, y)) {
            if (button == 0) {
                toggleJei();
            }
            return;
        }
        if (patterns.isOpen()) {
            patterns.click(x, y, button);
            return;
        }
        if (overJei(guiX, guiY)) {
            // Clicks over the JEI overlay are left to JEI.
            return;
        }
        if (terminal.hasSettingPopup()) {
            terminal.click(x, y, button);
            return;
        }
        if (editor.choosingProvider()) {
            editor.click(x, y, button);
            press = Press.EDITOR;
            return;
        }
        if (terminal.searchInputAt(x, y)) {
            controls.blurSearch();
            editor.blurText();
        }
        if (terminal.clickSearchHistory(x, y, button)) {
            return;
        }
        if (controls.clickMatch(x, y, button)) {
            return;
        }
        if (controls.contains(x, y)) {
            terminal.blur();
            editor.blurText();
            controls.click(x, y, button);
            return;
        }
        controls.blurSearch();
        if (editor.isOpen()) {
            if (!terminal.bounds().contains(x, y)) {
                terminal.blur();
            }
            if (terminal.bounds().contains(x, y) && terminal.clickToolbar(x, y, button)) {
                editor.blurText();
                press = Press.TERMINAL;
                return;
            }
            if (editor.click(x, y, button)) {
                // editor.click may switch screens, so the press is recorded only if this screen is
                // still current.
                if (field_146297_k.field_71462_r == this) {
                    press = Press.EDITOR;
                }
                return;
            }
            if (terminal.bounds().contains(x, y)) {
                dragResource = terminal.ingredientAt(x, y);
                // A left press on an ingredient the terminal lets drag becomes a resource drag;
                // any other press is a terminal click.
                if (dragResource != null && button == 0 && terminal.canDragIngredient()) {
                    press = Press.RESOURCE;
                } else {
                    press = Press.TERMINAL;
                    terminal.click(x, y, button);
                }
                return;
            }
            if (bag.click(x, y, button)) {
                press = Press.BAG;
                return;
            }
        }
        if (button == 0 || button == 1) {
            press = Press.MAP;
            pressedNode = chart.hit(x, y);
        }
    }

    /**
     * Event coordinates converted into viewport space.
     */
    private int eventX() {
        return (int) viewport.mouseX(Mouse.getEventX());
    }

    private int eventY() {
        return (int) viewport.mouseY(Mouse.getEventY());
    }

    /**
     * Turns a half-scale rectangle into GUI bounds by doubling it first.
     */
    public Rectangle textFieldBounds(Rectangle bounds) {
        return viewport.guiBounds(new Rectangle(
                bounds.x * 2, bounds.y * 2, bounds.width * 2, bounds.height * 2));
    }

    /**
     * Updates moved with the same 4-pixel threshold. Map drags run in the draw pass, which reads
     * the mouse directly, so here only panel owners and the modifier backpack receive drag calls.
     */
    @Override
    protected void func_146273_a(int guiX, int guiY, int button, long elapsed) {
        int x = eventX(), y = eventY();
        moved |= Math.abs(x - downX) + Math.abs(y - downY) > 4;
        if (controls.modifier.replacing()) {
            controls.modifier.backpack.drag(x / 2, y / 2, button);
        }
        if (press == Press.BAG) {
            bag.drag(x, y, button);
        }
        if (press == Press.EDITOR) {
            editor.drag(x, y, button, elapsed);
        }
        if (press == Press.TERMINAL) {
            terminal.drag(x, y, button);
        }
        // For non-map presses the last point follows the cursor once moved; map drags update it
        // inside dragMap.
        if (moved && press != Press.MAP) {
            lastX = x;
            lastY = y;
        }
    }

    /**
     * The modifier backpack sees every release; press is cleared before dispatching to the owner
     * that was captured.
     */
    @Override
    protected void func_146286_b(int guiX, int guiY, int button) {
        int x = eventX(), y = eventY();
        controls.modifier.backpack.release(x / 2, y / 2, button);
        var capture = press;
        press = Press.NONE;
        switch (capture) {
            case MAP -> {
                // A final drag step catches up to the release point. The 75 ms check works because
                // dragMap leaves dragSample unchanged while the cursor stands still.
                if (button == 0 && moved) {
                    var now = System.nanoTime();
                    dragMap(x, y, now);
                    // If the cursor stopped moving before release, do not start gliding.
                    if (now - dragSample < 75_000_000L) {
                        glideFrame = now;
                    }
                }
                // A click without movement outside JEI, controls and panels. If release hits the
                // node that was pressed, a left click with func_146271_m() toggles its selection,
                // and other clicks activate it, with the right button meaning edit. A left click
                // on empty space closes the editor, popups and selection. If the press and release
                // nodes differ, nothing happens.
                if (!moved && !overJei(guiX, guiY) && !controls.contains(x, y) && !overPanels(x, y)) {
                    if (pressedNode != null && pressedNode == chart.hit(x, y)) {
                        if (button == 0 && func_146271_m()) {
                            chart.toggleSelected(pressedNode);
                        } else if (!controls.modifier.isOpen()) {
                            activate(pressedNode, button == 1);
                        }
                    } else if (!controls.modifier.isOpen() && pressedNode == null) {
                        // Right-clicking empty space opens a blank editor anchored there.
                        if (button == 1 && chart.hit(x, y) == null) {
                            openBlankEditor(downX, downY);
                        } else if (button == 0) {
                            closeEditor();
                            controls.closePopup();
                            selected = null;
                        }
                    }
                }
            }
            case TERMINAL -> terminal.release(x, y, button);
            case RESOURCE -> {
                if (!moved && terminal.bounds().contains(x, y)) {
                    terminal.click(x, y, button);
                } else if (moved && editor.contains(x, y)) {
                    editor.ghost(x, y, new GenericStack(dragResource, 1));
                }
                dragResource = null;
            }
            case BAG -> bag.release(x, y, button);
            case EDITOR -> editor.release(x, y, button);
            default -> {
            }
        }
    }

    /**
     * Returns whether the wheel event was used here; false leaves it for others such as JEI. The
     * JEI check multiplies the viewport position by the render scale to match the coordinates the
     * other handlers pass. Zoom is queued only after every overlay and panel declines, and it
     * stops any glide.
     */
    @Override
    public boolean handleAeMouseWheelInput() {
        int delta = Mouse.getEventDWheel();
        if (delta == 0 || viewport == null) {
            return false;
        }
        int x = eventX(), y = eventY();
        if (patterns.isOpen()) {
            patterns.scroll(delta);
            return true;
        }
        // Scrolling over the JEI overlay is left to JEI.
        if (overJei((int) (x * viewport.renderScale()), (int) (y * viewport.renderScale()))) {
            return false;
        }
        if (terminal.hasSettingPopup() || terminal.draggingPopup()) {
            return true;
        }
        if (editor.choosingProvider()) {
            return editor.scroll(x, y, delta);
        }
        if (controls.scroll(x, y, delta) || controls.contains(x, y)) {
            return true;
        }
        if (editor.isOpen()) {
            if (editor.scroll(x, y, delta) || editor.contains(x, y)) {
                return true;
            }
            if (terminal.scroll(x, y, delta) || overPanels(x, y)) {
                return true;
            }
        }
        stopGlide();
        chart.queueZoom(x, y, delta);
        return true;
    }

    /**
     * Keys go to the pattern picker, which reacts only to Escape, then the provider chooser, the
     * controls and the open panels. Escape closes a terminal popup, then a control popup, then the
     * editor, and only then the screen. The key matching field_151445_Q also closes the screen,
     * and the view is saved before closing.
     */
    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        if (patterns.isOpen()) {
            if (key == Keyboard.KEY_ESCAPE) {
                patterns.close();
            }
            return;
        }
        if (editor.choosingProvider() && editor.key(typed, key)) {
            return;
        }
        if (controls.key(typed, key)) {
            return;
        }
        int x = (int) viewport.mouseX(Mouse.getX()), y = (int) viewport.mouseY(Mouse.getY());
        if (editor.isOpen()) {
            if (key == Keyboard.KEY_ESCAPE && terminal.closePopup()) {
                return;
            }
            if (terminal.key(typed, key, x, y) || terminal.toolbarAt(x, y)) {
                return;
            }
            if (editor.key(typed, key) || bag.key(typed, key, x, y)) {
                return;
            }
        }
        if (key == Keyboard.KEY_ESCAPE) {
            if (controls.closePopup()) {
                return;
            }
            if (editor.isOpen()) {
                closeEditor();
                return;
            }
        }
        if (key == Keyboard.KEY_ESCAPE || field_146297_k.field_71474_y.field_151445_Q.isActiveAndMatches(key)) {
            saveView();
            field_146297_k.field_71439_g.func_71053_j();
        }
    }

    /**
     * True when any search, terminal or editor text field has focus.
     */
    public boolean isStarmapTextFocused() {
        return controls.isTyping() || terminal.typing() || editor.isOpen() && editor.typing();
    }

    public boolean jeiEnabled() {
        return hasJei && jei;
    }

    public void toggleJei() {
        if (hasJei) {
            jei = !jei;
        }
    }

    /**
     * An empty rectangle before the viewport exists.
     */
    public Rectangle jeiToggleBounds() {
        return viewport == null ? new Rectangle() : viewport.guiBounds(controls.jeiToggleBounds());
    }

    /**
     * Areas for JEI to avoid, in GUI bounds; the half-scale picker bounds are doubled first, and
     * panel areas count only while the editor is open.
     */
    public List<Rectangle> jeiExclusions() {
        if (viewport == null) {
            return ObjectLists.emptyList();
        }
        var rectangles = new ObjectArrayList<Rectangle>();
        for (var area : controls.exclusionAreas()) {
            rectangles.add(viewport.guiBounds(area));
        }
        if (patterns.isOpen()) {
            var area = patterns.bounds();
            rectangles.add(viewport.guiBounds(new Rectangle(area.x * 2, area.y * 2, area.width * 2, area.height * 2)));
        }
        if (editor.isOpen()) {
            rectangles.add(viewport.guiBounds(terminal.bounds()));
            rectangles.add(viewport.guiBounds(bag.bounds()));
            for (var area : editor.exclusionAreas()) {
                rectangles.add(viewport.guiBounds(area));
            }
        }
        return rectangles;
    }

    /**
     * Returns the stack under a GUI point for JEI lookups, following the same priority as clicks,
     * and null while a modal popup is up. A map node reports its amount but at least 1.
     */
    @Nullable
    public GenericStack ingredientAt(int guiX, int guiY) {
        if (editor.choosingProvider() || terminal.hasSettingPopup() || terminal.draggingPopup()) {
            return null;
        }
        var viewport = this.viewport;
        if (viewport == null) {
            return null;
        }
        int x = (int) viewport.fromGui(guiX);
        int y = (int) viewport.fromGui(guiY);
        if (terminal.toolbarAt(x, y)) {
            return null;
        }
        if (patterns.isOpen()) {
            return patterns.ingredient(x, y);
        }
        if (controls.modifier.replacing() && controls.modifier.bounds().contains(x / 2, y / 2)) {
            return controls.modifier.ingredientAt(x / 2, y / 2);
        }
        if (controls.contains(x, y)) {
            return null;
        }
        if (editor.isOpen()) {
            if (editor.contains(x, y)) {
                return editor.ingredient(x, y);
            }
            if (bag.bounds().contains(x, y)) {
                return bag.ingredient(x, y);
            }
            if (terminal.bounds().contains(x, y)) {
                var resource = terminal.ingredientAt(x, y);
                return resource == null ? null : new GenericStack(resource, 1);
            }
        }
        var node = chart.hit(x, y);
        return node == null ? null : new GenericStack(node.item(), Math.max(1, node.amount()));
    }

    /**
     * Drop targets for a JEI drag: the two modifier ingredient slots while replacing, otherwise
     * the editor's areas for that stack plus the terminal pin areas, and none while the editor is
     * closed.
     */
    public List<Rectangle> ghostAreas(GenericStack stack) {
        if (patterns.isOpen()) {
            // The pattern picker accepts no JEI drag-and-drop.
            return ObjectLists.emptyList();
        }
        if (controls.modifier.replacing()) {
            var result = new ObjectArrayList<Rectangle>(2);
            for (int i = 0; i < 2; i++) {
                var r = controls.modifier.ingredientBounds(i);
                result.add(viewport.guiBounds(new Rectangle(r.x * 2, r.y * 2, r.width * 2, r.height * 2)));
            }
            return result;
        }
        if (!editor.isOpen()) {
            return ObjectLists.emptyList();
        }
        var result = new ObjectArrayList<Rectangle>();
        for (var area : editor.ghostAreas(stack)) {
            result.add(viewport.guiBounds(area));
        }
        for (var area : terminal.pinAreas()) {
            result.add(viewport.guiBounds(area));
        }
        return result;
    }

    @Nullable
    public FakeSlot replacementMarkAt(int guiX, int guiY) {
        if (patterns.isOpen()) {
            // Replacement marks are not reachable while the pattern picker is open.
            return null;
        }
        return controls.modifier.markAt((int) viewport.fromGui(guiX) / 2,
                (int) viewport.fromGui(guiY) / 2);
    }

    /**
     * Always false while the editor is closed.
     */
    public boolean acceptTerminalPin(int guiX, int guiY, GenericStack stack) {
        return editor.isOpen() && terminal.acceptPin((int) viewport.fromGui(guiX),
                (int) viewport.fromGui(guiY), stack.what());
    }

    /**
     * A JEI drop goes first to a replacement mark, then to a terminal pin, and only then to the
     * editor.
     */
    public void acceptGhost(int guiX, int guiY, GenericStack stack) {
        if (patterns.isOpen()) {
            // JEI drops are ignored while the pattern picker is open.
            return;
        }
        var mark = replacementMarkAt(guiX, guiY);
        if (mark != null) {
            mark.setFilterTo(GenericStack.wrapInItemStack(stack));
        } else if (!acceptTerminalPin(guiX, guiY, stack) && editor.isOpen()) {
            editor.ghost((int) viewport.fromGui(guiX), (int) viewport.fromGui(guiY), stack);
        }
    }

    /**
     * Possible owners of a mouse press; with NONE, drag and release reach no component.
     */
    private enum Press {
        NONE,
        MAP,
        TERMINAL,
        RESOURCE,
        BAG,
        EDITOR
    }

    /**
     * revision, blocks and draftVersion are the container's client state at caching time, passed back in
     * the snapshot request.
     */
    private record CachedMap(StarmapChart chart, StarmapSessionRows rows, long revision, int[] blocks,
                             UUID device, long draftVersion) {
    }

    /**
     * Everything needed to rebuild the screen after a server-driven return, kept in the static
     * previousState until the next session reads it.
     */
    private record ReturnState(UUID device, @Nullable StarmapEditorPanels.State editor,
                               @Nullable StarmapChart.Node selected, String[] searches, NBTTagCompound view,
                               boolean jei, @Nullable StarmapChart.MapPoint workspace) {
    }
}
