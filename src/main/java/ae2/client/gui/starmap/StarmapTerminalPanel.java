/*
 * Draws an ME storage terminal grid inside the starmap screen and turns mouse, key and wheel input
 * into terminal actions. The panel is drawn translated by (x, y) and scaled by the starmap panel
 * scale. local() maps screen coordinates into panel space, and input is then tried on the toolbar
 * first, then the search field, then the slot grid. The container feeds entries into a client Repo
 * that filters and sorts them with this panel as its sort source. refresh() recomputes rows and
 * slots, and updateScrollbar() runs whenever the repo view changes. Most drawing and input methods
 * do nothing while the panel is hidden.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.config.PinDisplayMode;
import ae2.api.config.Settings;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.ViewItems;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.AEKeyTypes;
import ae2.client.ActionKey;
import ae2.client.Point;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.me.common.Repo;
import ae2.client.gui.me.common.RepoSlot;
import ae2.client.gui.me.common.TerminalGridInteraction;
import ae2.client.gui.me.common.TerminalGridRenderer;
import ae2.client.gui.style.GuiStyle;
import ae2.client.gui.style.GuiStyleManager;
import ae2.client.gui.style.TerminalStyle;
import ae2.client.gui.widgets.AETextField;
import ae2.client.gui.widgets.ISortSource;
import ae2.client.gui.widgets.Scrollbar;
import ae2.container.me.common.ContainerMEStorage;
import ae2.core.AEConfig;
import ae2.core.localization.ButtonToolTips;
import ae2.core.localization.GuiText;
import ae2.core.localization.Tooltips;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;
import ae2.integration.abstraction.ItemListMod;
import ae2.util.CollectionLoops;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.inventory.ClickType;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Keyboard;

public final class StarmapTerminalPanel implements ISortSource {

    /**
     * Drawing is scaled by this factor, and mouse positions are mapped back with
     * StarmapViewport.panelCoordinate, so both sides must use the same scale.
     */
    private static final float SCALE = StarmapViewport.PANEL_SCALE;
    /**
     * Static, so the text survives closing and reopening. blur() writes it, and setVisible
     * restores it when the config asks for it or the container returns from a sub screen.
     */
    private static String rememberedSearch = "";

    private final GuiStarmap screen;
    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Holds rows * columns slots in row-major order, rebuilt by refresh only when that count
     * changes.
     */
    private final ObjectArrayList<RepoSlot> slots = new ObjectArrayList<>();
    private final ContainerMEStorage container;
    private final GuiStyle style = GuiStyleManager.loadStyleDoc("/screens/terminals/starmap_storage.json");
    /**
     * Construction fails with this message if the style document has no terminal section, so the
     * later header and slot lookups can rely on it.
     */
    @NotNull
    private final TerminalStyle terminal = Objects.requireNonNull(style.getTerminalStyle(),
            "Missing starmap terminal style");
    private final Scrollbar scrollbar = new Scrollbar(Scrollbar.BIG);
    private final Repo repo;
    private final TerminalGridInteraction interaction;
    private final AETextField search;
    private final StarmapTerminalToolbar toolbar;
    /**
     * Returned live by getSortKeyTypes and refilled on every refresh; an empty client selection
     * falls back to every registered key type.
     */
    private final ReferenceOpenHashSet<AEKeyType> keyTypes = new ReferenceOpenHashSet<>();
    /**
     * Panel-local width used for hit tests, search and toolbar placement, the scrollbar body and
     * centring the link status text.
     */
    private final int bodyWidth = terminal.getHeader().getSrcWidth();
    private final int columns = terminal.getSlotsPerRow();

    /**
     * Top-left of the panel in screen pixels, set by layout().
     */
    private int x, y;
    /**
     * viewportHeight only records the last height passed to layout, so a height change can trigger
     * refresh.
     */
    private int rows, viewportHeight;
    /**
     * scrolling is true only between a mouse press on the scrollbar and its left-button release.
     */
    private boolean visible, scrolling;

    public StarmapTerminalPanel(GuiStarmap screen, ContainerMEStorage container) {
        this.screen = screen;
        this.container = container;
        this.repo = new Repo(scrollbar, this);
        // The interaction is active only while the panel is visible and the link is connected; its
        // last callback re-filters the view and resizes the scrollbar.
        this.interaction = new TerminalGridInteraction(container, repo, () -> visible
                && container.getLinkStatus().connected(), () -> getSortDisplay() == ViewItems.CRAFTABLE, () -> {
                    repo.updateView();
                    updateScrollbar();
                });
        // The repo row size must equal the slot columns, so that repo indices line up with the row
        // * columns + column index from slotAt.
        repo.setRowSize(columns);
        repo.setUpdateViewListener(this::updateScrollbar);
        // The container pushes entry updates into this repo and calls refresh when its state
        // changes.
        container.setClientRepo(repo);
        container.setGui(this::refresh);

        var searchStyle = style.getWidget("search");
        // The search widget is placed relative to the header rectangle, not the full body, so it
        // stays fixed as the row count changes.
        var searchPosition = searchStyle.resolve(new Rectangle(bodyWidth, terminal.getHeader().getSrcHeight()));
        this.search = new AETextField(style, mc.field_71466_p, searchPosition.x(), searchPosition.y(),
                searchStyle.getWidth(), searchStyle.getHeight());
        // Caps search input at 128 characters.
        this.search.func_146203_f(128);
        this.search.setSearchHistoryEnabled(AEConfig.instance().isSearchHistoryEnabled());
        this.search.setPlaceholder(GuiText.SearchPlaceholder.getLocal());
        this.search.setTerminalSearchTooltip(GuiText.SearchTooltip);
        // Every text edit goes through setSearch, which also resets the scroll position.
        this.search.setResponder(this::setSearch);
        // The toolbar must exist before refresh runs, because refresh reads
        // toolbar.minimumHeight() for the minimum row count.
        this.toolbar = new StarmapTerminalToolbar(
                screen,
                container,
                this::refresh,
                style.getWidget("verticalToolbar").resolve(new Rectangle(bodyWidth, 0)));

        // Builds rows and slots once, so the first draw or hit test sees a populated grid.
        refresh();
    }

    /**
     * Call this each frame before input, because x and y come only from here. A change in height
     * re-runs refresh, since the maximum row count depends on the viewport height.
     */
    public void layout(int width, int height, float progress) {
        if (height != viewportHeight) {
            viewportHeight = height;
            refresh();
        }
        // Starting x puts the scaled body fully off the left edge. With bodyWidth 200 and scale
        // 0.5, fromX is -100; on a 1000-wide screen, progress 0.5 gives -100 + (70 + 100) * 0.5 =
        // -15, and progress 1 gives 70.
        int fromX = -(int) Math.ceil(bodyWidth * (double) SCALE);
        this.x = Math.round(fromX + (width * 0.07f - fromX) * progress);
        // Centres the scaled body vertically on 43% of the screen height.
        this.y = Math.round(height * 0.43f - body().height * SCALE / 2f);
        // Gives the toolbar the whole screen area, expressed in panel-local coordinates relative
        // to the panel origin.
        toolbar.setViewport(new Rectangle(
                StarmapViewport.panelCoordinate(-x),
                StarmapViewport.panelCoordinate(-y),
                StarmapViewport.panelCoordinate(width),
                StarmapViewport.panelCoordinate(height)));
    }

    /**
     * On hiding, this ends any scrollbar drag by releasing the left button, closes toolbar popups
     * and saves the search text through blur.
     */
    public void setVisible(boolean visible) {
        if (this.visible && !visible) {
            release(x, y, 0);
            closePopup();
            blur();
        }

        boolean opening = !this.visible && visible;
        this.visible = visible;
        if (opening) {
            if (AEConfig.instance().isRememberLastSearch() || container.isReturnedFromSubScreen()) {
                search.func_146180_a(rememberedSearch);
                setSearch(rememberedSearch);
            }
            // Auto focus is skipped when an external search field drives the filter, since the
            // internal field is hidden then.
            if (AEConfig.instance().isAutoFocusSearch() && !AEConfig.instance().isUseExternalSearch()) {
                search.func_146195_b(true);
            }
        }
    }

    /**
     * Saves the text even when the field is not focused, so hiding always captures the latest
     * filter.
     */
    public void blur() {
        rememberedSearch = search.func_146179_b();
        if (search.func_146206_l()) {
            search.func_146195_b(false);
        }
    }

    public boolean draggingPopup() {
        return visible && toolbar.draggingPopup();
    }

    public boolean hasSettingPopup() {
        return visible && toolbar.hasSettingPopup();
    }

    /**
     * Uses the same translation and scale as render, so popups and search history line up with the
     * panel they belong to.
     */
    public void drawPopup(int mouseX, int mouseY) {
        if (!visible) {
            return;
        }
        var mouse = local(mouseX, mouseY);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(SCALE, SCALE, 1f);
        search.drawSearchHistory(new Rectangle(0, 0, bodyWidth, terminal.getScreenHeight(rows)), mouse.x(),
                mouse.y());
        toolbar.drawPopup(mouse.x(), mouse.y());
        GlStateManager.func_179121_F();
    }

    public boolean closePopup() {
        return toolbar.closePopup();
    }

    public boolean typing() {
        return visible && search.func_146206_l();
    }

    /**
     * The repo is paused while the display is frozen or shift is held, so entries don't reorder
     * under the cursor during shift actions.
     */
    public void tick() {
        if (!visible) {
            return;
        }
        repo.setPaused(AEConfig.instance().isTerminalDisplayFrozen() || GuiScreen.func_146272_n());
        search.func_146178_a();
        search.tickKeyRepeat();
        // In external mode the internal field is hidden and unfocused, and the external text is
        // copied only when it differs. Copying it every tick would reset the scroll through
        // setSearch.
        boolean external = AEConfig.instance().isUseExternalSearch() && ItemListMod.isEnabled();
        search.func_146189_e(!external);
        if (external) {
            if (search.func_146206_l()) {
                search.func_146195_b(false);
            }
            var externalText = ItemListMod.getSearchText();
            if (!Objects.equals(externalText, repo.getSearchString())) {
                setSearch(externalText);
            }
        } else if (AEConfig.instance().isSyncWithExternalSearch() && ItemListMod.isEnabled()) {
            if (search.func_146206_l()) {
                ItemListMod.setSearchText(search.func_146179_b());
            } else if (ItemListMod.hasSearchFocus()
                    && !Objects.equals(search.func_146179_b(), ItemListMod.getSearchText())) {
                search.func_146180_a(ItemListMod.getSearchText());
                setSearch(search.func_146179_b());
            }
        }
        scrollbar.tick();
    }

    /**
     * Rows come from the style config's choice, clamped between a minimum and the rows that fit
     * 40% of the viewport. A 500-pixel viewport at scale 0.5 allows 400 panel pixels. The minimum
     * is at least 3 rows and tall enough for the toolbar.
     */
    private void refresh() {
        int maximum = ((int) (StarmapViewport.from(mc).height() * 0.4 / SCALE));
        int minimum = Math.max(3, terminal.getMinimumRows(toolbar.minimumHeight()));
        int available = Math.max(minimum, terminal.getPossibleRows(maximum));
        this.rows = Math.max(minimum, AEConfig.instance().getTerminalStyle().getRows(available));
        // A disconnected link disables the repo; rendering and input also check the link on their
        // own.
        repo.setEnabled(container.getLinkStatus().connected());
        keyTypes.clear();
        keyTypes.addAll(container.getClientKeyTypeSelection().enabledSet());
        if (keyTypes.isEmpty()) {
            keyTypes.addAll(AEKeyTypes.getAll());
        }
        if (slots.size() != rows * columns) {
            slots.clear();
            // Index to grid position: with 9 columns, index 20 becomes row 2, column 2.
            for (int index = 0; index < rows * columns; index++) {
                var position = terminal.getSlotPos(index / columns, index % columns);
                slots.add(new RepoSlot(repo, index, position.x(), position.y()));
            }
        }
        // Row count and pause state must be set before updateView, which then calls
        // updateScrollbar through the listener.
        repo.setTerminalRows(rows);
        repo.setPaused(AEConfig.instance().isTerminalDisplayFrozen() || GuiScreen.func_146272_n());
        // The scrollbar position depends on the body height, so it is set only after rows is
        // known.
        scrollbar.setPosition(style.getWidget("scrollbar").resolve(body()));
        repo.updateView();
    }

    /**
     * Pinned rows do not scroll. With 6 rows, 1 pinned row, 100 entries and 9 columns, there are 5
     * view rows and 12 total rows, so the range is 0..7 with a page step of max(1, 5 / 6) = 1.
     */
    private void updateScrollbar() {
        int viewRows = Math.max(1, rows - repo.getPinnedRowCount());
        var totalRows = Math.ceilDiv(repo.getScrollableSize(), columns);
        scrollbar.setHeight(rows * 18);
        scrollbar.setRange(0, Math.max(0, totalRows - viewRows), Math.max(1, viewRows / 6));
    }

    /**
     * Resets scroll to the top so new filter results start at the first row.
     */
    private void setSearch(String text) {
        repo.setSearchString(text);
        scrollbar.setCurrentScroll(0);
        repo.updateView();
    }

    private Rectangle body() {
        return new Rectangle(0, 0, bodyWidth, terminal.getScreenHeight(rows));
    }

    /**
     * Undoes the panel translation and scale, so widgets can compare against their own unscaled
     * positions.
     */
    private Point local(int mouseX, int mouseY) {
        return new Point(
                StarmapViewport.panelCoordinate(mouseX - x),
                StarmapViewport.panelCoordinate(mouseY - y));
    }

    /**
     * Returns an empty rectangle when hidden. Otherwise it takes the union of the body, the
     * toolbar and any open search history, converted back to screen space.
     */
    public Rectangle bounds() {
        if (!visible) {
            return new Rectangle();
        }
        var rect = body().union(toolbar.bounds());
        if (!search.getSearchHistoryBounds().isEmpty()) {
            rect.add(search.getSearchHistoryBounds());
        }
        return StarmapViewport.panelBounds(x, y, rect);
    }

    /**
     * Draw order matters: background and toolbar background first, then the title, slots and pin
     * marks or status text, then the hover highlight, scrollbar, search field and toolbar on top.
     */
    public void render(int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        var mouse = local(mouseX, mouseY);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(SCALE, SCALE, 1f);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        TerminalGridRenderer.drawBackground(
                terminal,
                repo,
                slots,
                getPinDisplayMode(),
                rows,
                bodyWidth,
                0,
                0);
        toolbar.drawBackground(mouse.x(), mouse.y());
        var title = style.getText().get("dialog_title");
        if (title != null) {
            var position = title.getPosition().resolve(body());
            mc.field_71466_p.func_78276_b(
                    title.getText().func_150254_d(),
                    position.x(),
                    position.y(),
                    style.getColor(title.getColor()).toARGB());
        }
        if (container.getLinkStatus().connected()) {
            // Item lighting and depth are switched on before each non-empty slot, and switched off
            // after the loop so later 2D layers draw without them.
            for (int index = 0; index < slots.size(); index++) {
                if (slots.get(index).getEntry() == null) {
                    continue;
                }
                RenderHelper.func_74520_c();
                GlStateManager.func_179126_j();
                TerminalGridRenderer.drawSlot(mc, slots.get(index),
                        getSortDisplay() == ViewItems.CRAFTABLE);
            }
            if (repo.hasPinnedRow()) {
                TerminalGridRenderer.drawPinDecorations(repo, slots, TerminalGridRenderer::renderRainbowBorder);
            }
        } else if (container.getLinkStatus().statusDescription() != null) {
            // The nullable getter is called again here, so requireNonNull restates the non-null
            // check made in the branch condition.
            String text = Objects.requireNonNull(container.getLinkStatus().statusDescription()).func_150254_d();
            // Centres the status text horizontally and draws it with a shadow at half the body
            // height.
            mc.field_71466_p.func_175063_a(text,
                    (bodyWidth - mc.field_71466_p.func_78256_a(text)) / 2f,
                    body().height / 2f,
                    0xFFFFFF);
        }
        RenderHelper.func_74518_a();
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // The hover highlight is drawn only for a connected link; lighting and depth are turned
        // off again afterwards for the remaining layers.
        int hovered = slotAt(mouse);
        if (hovered >= 0 && container.getLinkStatus().connected()) {
            screen.renderSlotHighlight(slots.get(hovered));
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
        }
        scrollbar.drawForegroundLayer(body(), mouse);
        search.func_146194_f();
        toolbar.draw(mouse.x(), mouse.y(), partialTicks);
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * The toolbar and open search history hide the grid beneath them. The +1 lets the pixel just
     * left of or above a slot count as that slot. floorDiv keeps offsets left of the origin
     * negative: with origin x 8, mouse x 7 gives column 0 and mouse x 6 gives -1, where plain
     * division would give 0.
     */
    private int slotAt(Point mouse) {
        if (toolbar.contains(mouse.x(), mouse.y())) {
            return -1;
        }
        if (search.getSearchHistoryBounds().contains(mouse.x(), mouse.y())) {
            return -1;
        }
        var origin = terminal.getSlotPos(0, 0);
        int column = Math.floorDiv(mouse.x() - origin.x() + 1, 18);
        int row = Math.floorDiv(mouse.y() - origin.y() + 1, 18);
        return column >= 0 && column < columns && row >= 0 && row < rows ? row * columns + column : -1;
    }

    /**
     * Returns null when hidden, off the grid, disconnected or over an empty slot.
     */
    public @Nullable AEKey ingredientAt(int mouseX, int mouseY) {
        var mouse = local(mouseX, mouseY);
        int index = slotAt(mouse);
        var entry = visible && index >= 0 && container.getLinkStatus().connected()
                ? repo.get(index)
                : null;
        return entry == null ? null : entry.what();
    }

    /**
     * Returns 0 for keys the repo lacks or while disconnected; this method does not check
     * visibility.
     */
    public long amount(AEKey key) {
        var entry = repo.getByKey(key);
        return entry != null && container.getLinkStatus().connected() ? entry.storedAmount() : 0L;
    }

    public boolean searchInputAt(int mouseX, int mouseY) {
        var mouse = local(mouseX, mouseY);
        return visible && search.func_146176_q() && (search.isMouseOver(mouse.x(), mouse.y())
                || search.getSearchHistoryBounds().contains(mouse.x(), mouse.y()));
    }

    public boolean toolbarAt(int mouseX, int mouseY) {
        var mouse = local(mouseX, mouseY);
        return visible && toolbar.contains(mouse.x(), mouse.y());
    }

    /**
     * Search history clicks are taken only while the search field is shown, so a hidden field
     * cannot consume clicks.
     */
    public boolean clickSearchHistory(int mouseX, int mouseY, int button) {
        if (visible && search.func_146176_q()) {
            var mouse = local(mouseX, mouseY);
            return search.onSearchHistoryMouseDown(mouse.x(), mouse.y(), button);
        }
        return false;
    }

    /**
     * A toolbar click drops search focus, just as the toolbar branch of click does.
     */
    public boolean clickToolbar(int mouseX, int mouseY, int button) {
        if (!visible) {
            return false;
        }
        var mouse = local(mouseX, mouseY);
        if (!toolbar.click(mouse.x(), mouse.y(), button)) {
            return false;
        }
        blur();
        return true;
    }

    /**
     * Returns true for any click inside the body, even one on an empty slot, so clicks do not fall
     * through to the starmap behind.
     */
    public boolean click(int mouseX, int mouseY, int button) {
        if (!visible) {
            return false;
        }
        var mouse = local(mouseX, mouseY);
        if (toolbar.click(mouse.x(), mouse.y(), button)) {
            blur();
            return true;
        }
        if (search.func_146176_q() && search.isMouseOver(mouse.x(), mouse.y())) {
            // A right click clears the filter first. If an item is carried, the field then takes
            // insertion text derived from it and selects it all, ready to overtype.
            if (button == 1) {
                search.func_146180_a("");
                setSearch("");
            }
            var item = container.getPlayerInventory().func_70445_o();
            if (!item.func_190926_b()) {
                search.func_146180_a(AEBaseGui.getTextFieldInsertionText(item, button));
                setSearch(search.func_146179_b());
                search.func_146195_b(true);
                search.selectAll();
            } else {
                search.func_146192_a(mouse.x(), mouse.y(), button);
            }
            return true;
        }

        // Any click outside the search field removes its focus before the body test.
        blur();
        if (!body().contains(mouse.x(), mouse.y())) {
            return false;
        }
        // Only a press accepted by the scrollbar starts a drag, which drag() and release() then
        // follow.
        if (scrollbar.getBounds().contains(mouse.x(), mouse.y())) {
            scrolling = scrollbar.onMouseDown(mouse, button);
            return true;
        }
        int index = slotAt(mouse);
        if (index >= 0 && container.getLinkStatus().connected()) {
            interact(index, button);
        }
        return true;
    }

    /**
     * The middle button clones, shift quick-moves, and every other press picks up.
     */
    private void interact(int index, int button) {
        ClickType type = button == 2 ? ClickType.CLONE
                : GuiScreen.func_146272_n() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        interaction.handleRepoSlotMouseClick(slots.get(index), button, type);
    }

    /**
     * Package-private accessor for the grid interaction, for code in the starmap package.
     */
    TerminalGridInteraction interactions() {
        return interaction;
    }

    /**
     * Returns screen-space rectangles of empty user pin slots. The list is empty while a popup is
     * open or being dragged, so drops cannot target slots under it.
     */
    public List<Rectangle> pinAreas() {
        ObjectArrayList<Rectangle> result = new ObjectArrayList<>();
        if (!visible || hasSettingPopup() || toolbar.draggingPopup()) {
            return result;
        }
        for (var slot : slots) {
            if (slot.isEmptyUserPinSlot()) {
                result.add(StarmapViewport.panelBounds(x, y,
                        new Rectangle(slot.field_75223_e, slot.field_75221_f, 16, 16)));
            }
        }
        return result;
    }

    /**
     * Refuses drops while a setting popup is open; otherwise the slot under the mouse decides
     * whether it takes the pin.
     */
    public boolean acceptPin(int mouseX, int mouseY, AEKey key) {
        if (!visible || hasSettingPopup()) {
            return false;
        }
        int index = slotAt(local(mouseX, mouseY));
        return index >= 0 && interaction.acceptManualPinGhost(key, slots.get(index));
    }

    /**
     * Ingredient dragging is allowed only with an empty cursor and no shift, control or space
     * held.
     */
    public boolean canDragIngredient() {
        return container.getPlayerInventory().func_70445_o().func_190926_b()
                && !GuiScreen.func_146272_n()
                && !GuiScreen.func_146271_m()
                && !Keyboard.isKeyDown(Keyboard.KEY_SPACE);
    }

    /**
     * Focused search gets every key first. Grid shortcuts need the mouse over a slot with a
     * connected link.
     */
    public boolean key(char character, int code, int mouseX, int mouseY) {
        if (!visible) {
            return false;
        }
        if (typing()) {
            return key(character, code);
        }
        if (hasSettingPopup()) {
            return false;
        }
        int index = slotAt(local(mouseX, mouseY));
        if (index < 0 || !container.getLinkStatus().connected()) {
            return false;
        }
        if (ActionKey.LOCATE_INGREDIENT_FLOW.isActiveAndMatches(code)) {
            var entry = slots.get(index).getEntry();
            if (entry != null) {
                // Sends the locate request with the window id and the container's slot count as
                // the slot argument, then closes the current screen.
                InitNetwork.sendToServer(new InventoryActionPacket(
                        container.field_75152_c,
                        InventoryAction.LOCATE_ITEM_FLOW,
                        container.field_75151_b.size(),
                        entry.what()));
                mc.func_147108_a(null);
            }
            return true;
        }
        // This game-settings binding triggers the same clone interaction as a middle click.
        if (mc.field_71474_y.field_74322_I.isActiveAndMatches(code)) {
            interact(index, 2);
            return true;
        }
        return false;
    }

    /**
     * Search history navigation takes precedence. Escape and Enter only drop focus instead of
     * closing the screen.
     */
    public boolean key(char character, int code) {
        if (!typing()) {
            return false;
        }
        if (search.onSearchHistoryKey(code)) {
            return true;
        }
        if (code == Keyboard.KEY_ESCAPE || code == Keyboard.KEY_RETURN) {
            blur();
            return true;
        }
        return search.func_146201_a(character, code);
    }

    public boolean drag(int mouseX, int mouseY, int button) {
        if (!visible) {
            return false;
        }
        var mouse = local(mouseX, mouseY);
        if (toolbar.drag(mouse, button)) {
            return true;
        }
        // The pixel is clamped to the field width before measuring. With scroll offset 3 and the
        // mouse 2 pixels left of the field, the selection moves to 2. Beyond the right edge it
        // moves one character past the visible text, capped at the text length.
        if (search.func_146206_l() && button == 0) {
            // Extend the text selection to the dragged position, stepping past the visible edges
            int offset = search.getLineScrollOffset();
            int pixel = mouse.x() - search.getX();
            int selection = offset + mc.field_71466_p.func_78269_a(
                    search.func_146179_b().substring(offset),
                    Math.max(0, Math.min(pixel, search.func_146200_o())))
                    .length();
            if (pixel < 0) {
                selection = Math.max(0, offset - 1);
            } else if (pixel > search.func_146200_o()) {
                selection = Math.min(search.func_146179_b().length(), selection + 1);
            }
            search.func_146199_i(selection);
        }
        // Returns true only while a scrollbar drag started in click is active.
        return scrolling && scrollbar.onMouseDrag(mouse, button);
    }

    /**
     * The toolbar always sees the release. The scrollbar drag ends only on left-button release,
     * matching what setVisible sends when hiding.
     */
    public void release(int mouseX, int mouseY, int button) {
        toolbar.release(local(mouseX, mouseY), button);
        if (!scrolling || button != 0) {
            return;
        }
        scrollbar.onMouseUp(local(mouseX, mouseY), button);
        scrolling = false;
    }

    /**
     * Wheel input over the toolbar is swallowed. Inside the body, shift plus wheel over a slot
     * rolls items instead of scrolling.
     */
    public boolean scroll(int mouseX, int mouseY, int amount) {
        var mouse = local(mouseX, mouseY);
        if (visible && toolbar.contains(mouse.x(), mouse.y())) {
            return true;
        }
        if (visible && body().contains(mouse.x(), mouse.y())) {
            int index = slotAt(mouse);
            if (amount != 0 && GuiScreen.func_146272_n() && index >= 0
                    && container.getLinkStatus().connected()) {
                var display = repo.get(index);
                var target = repo.resolveInteractionEntry(display);
                // Rolls when the slot is empty (serial -1) or has an interaction target, but not
                // when an entry is shown without a target. The count is |amount| / 120, at least
                // 1, so an amount of 240 sends two ROLL_DOWN actions.
                if (display == null || target != null) {
                    for (int iteration = 0; iteration < Math.max(1, Math.abs(amount) / 120); iteration++) {
                        container.handleInteraction(
                                target != null ? target.serial() : -1L,
                                amount > 0 ? InventoryAction.ROLL_DOWN : InventoryAction.ROLL_UP);
                    }
                }
            } else if (amount != 0) {
                scrollbar.onMouseWheel(mouse, amount);
            }
            return true;
        }
        return false;
    }

    /**
     * Toolbar tooltips win, and an open setting popup hides all grid and search tooltips, even
     * when its own tooltip list is empty.
     */
    public List<String> tooltip(int mouseX, int mouseY) {
        if (!visible) {
            return ObjectLists.emptyList();
        }
        var mouse = local(mouseX, mouseY);
        var buttonTooltip = toolbar.tooltip(mouse.x(), mouse.y());
        if (!buttonTooltip.isEmpty() || toolbar.hasSettingPopup()) {
            return buttonTooltip;
        }
        if (search.func_146176_q() && search.isMouseOver(mouse.x(), mouse.y())) {
            return CollectionLoops.mapImmutable(search.getTooltipMessage(), ITextComponent::func_150254_d);
        }
        var key = ingredientAt(mouseX, mouseY);
        if (key == null) {
            return ObjectLists.emptyList();
        }
        ObjectArrayList<String> result = new ObjectArrayList<>();
        for (var line : AEKeyRendering.getTooltip(key)) {
            result.add(line.func_150254_d());
        }
        // The stored amount line is added only when Tooltips judges it worth showing for this key
        // and amount.
        if (Tooltips.shouldShowAmountTooltip(key, amount(key))) {
            result.add(Tooltips.getAmountTooltip(ButtonToolTips.StoredAmount, key, amount(key))
                    .func_150254_d());
        }
        return result;
    }

    /**
     * The sort settings come from the container's config manager, so they follow whatever the
     * toolbar changes there.
     */
    @Override
    public SortOrder getSortBy() {
        return container.getConfigManager().getSetting(Settings.SORT_BY);
    }

    @Override
    public SortDir getSortDir() {
        return container.getConfigManager().getSetting(Settings.SORT_DIRECTION);
    }

    @Override
    public ViewItems getSortDisplay() {
        return container.getConfigManager().getSetting(Settings.VIEW_MODE);
    }

    /**
     * Pin display comes from the global client config rather than the container.
     */
    @Override
    public PinDisplayMode getPinDisplayMode() {
        return AEConfig.instance().getPinDisplayMode();
    }

    /**
     * Returns the mutable set that refresh refills, not a copy.
     */
    @Override
    public Set<AEKeyType> getSortKeyTypes() {
        return keyTypes;
    }
}
