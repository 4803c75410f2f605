/*
 * Runs a scaled side panel on the starmap screen for editing one pattern form. open() loads a form
 * with its origin and counts, and createBoard() picks an editor board for the form's encoder type.
 * Each edit the board reports through BoardContext.setForm replaces the form and rebuilds the
 * preview: crafting and processing are encoded locally, and other types are sent to the server as
 * a delayed "preview" command whose reply is matched by revision. Input arrives in screen
 * coordinates, is converted to panel units relative to the position set by layout(), and goes
 * first to the provider picker, then the encoder menu, variant and mode buttons, and finally the
 * board and footer. layout() must run before draw(), because drawing needs the viewport it
 * creates.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.client.starmap.StarmapClientEditors;
import ae2.api.client.starmap.StarmapEditorPanel;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.Point;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Icon;
import ae2.client.gui.me.patternaccess.ProviderSelectionOverlay;
import ae2.client.gui.me.patternencode.PatternUploadButton;
import ae2.client.gui.style.Blitter;
import ae2.client.gui.style.GuiStyle;
import ae2.client.gui.style.GuiStyleManager;
import ae2.container.SlotSemantic;
import ae2.container.SlotSemantics;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.slot.AppEngSlot;
import ae2.container.slot.SlotBackgroundIcon;
import ae2.core.definitions.AEItems;
import ae2.core.localization.ButtonToolTips;
import ae2.util.CollectionLoops;
import ae2.util.ConfigInventory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class StarmapEditorPanels {
    /**
     * Scale from panel units to screen pixels; every rectangle below is in panel units and is
     * multiplied by UNIT when drawn or turned into screen bounds.
     */
    private static final float UNIT = StarmapViewport.PANEL_SCALE;
    private static final int WIDTH = 176;
    private static final int HEIGHT = 108;
    /**
     * Panel height used when the save button moves down to a second row at y 105.
     */
    private static final int HEIGHT_WITH_SECOND_ROW = 124;
    /**
     * The encoder menu shows at most this many rows, each 17 units tall; more encoders scroll.
     */
    private static final int MENU_ROWS = 7;
    /**
     * Area where the editor board is drawn and clipped; board input coordinates are relative to
     * its top-left corner.
     */
    private static final Rectangle BOARD = new Rectangle(8, 19, 124, 66);
    private static final Rectangle VARIANT = new Rectangle(102, 4, 63, 12);
    private static final Rectangle MODE = new Rectangle(173, 10, 22, 22);
    private static final Rectangle LOCATE = new Rectangle(120, 89, 47, 12);
    /**
     * Same origin as BOARD but 129 units wide, used only when the fallback recipe board edits a
     * processing form.
     */
    private static final Rectangle PROCESSING_AREA = new Rectangle(BOARD.x, BOARD.y, 129, BOARD.height);

    /**
     * Height is changed by layout() between HEIGHT and HEIGHT_WITH_SECOND_ROW.
     */
    private final Rectangle body = new Rectangle(0, 0, WIDTH, HEIGHT);
    private final GuiStarmap screen;
    private final GuiStyle encodingStyle =
            GuiStyleManager.loadStyleDoc("/screens/terminals/pattern_encoding_terminal.json");
    private final Blitter encodingFooter = Objects.requireNonNull(
                    encodingStyle.getTerminalStyle(),
                    "Missing pattern encoding terminal style")
            .getBottom();
    private final Rectangle footerBounds =
            new Rectangle(0, 4, encodingFooter.getSrcWidth(), encodingFooter.getSrcHeight());
    /**
     * Slot 0 shows the blank pattern count and slot 1 the current preview; both are set only by
     * setBlankCount and setPreview.
     */
    private final ConfigInventory footerInventory = ConfigInventory.configStacks(2)
            .allowOverstacking(true).build();
    /**
     * Field initializers run in order, so footerSlot can use the style, footerBounds and
     * footerInventory declared above.
     */
    private final AppEngSlot blankSlot =
            footerSlot(0, SlotSemantics.BLANK_PATTERN, SlotBackgroundIcon.BLANK_PATTERN);
    private final AppEngSlot resultSlot =
            footerSlot(1, SlotSemantics.ENCODED_PATTERN, SlotBackgroundIcon.ENCODED_PATTERN);
    // Upload button sits centered between the blank and encoded pattern slots
    private final Rectangle uploadBounds = new Rectangle(
            (blankSlot.field_75223_e + resultSlot.field_75223_e + 16 - 12) / 2,
            (blankSlot.field_75221_f + resultSlot.field_75221_f + 16 - 12) / 2,
            12,
            12);
    /**
     * The y value is moved by layout() when the footer needs a second row.
     */
    private final Rectangle saveBounds = new Rectangle(108, 89, 59, 14);
    private final ProviderSelectionOverlay<?> picker;
    private final Minecraft mc = Minecraft.func_71410_x();
    private final PatternUploadButton uploadButton;
    private final ContainerStarmap container;
    private final BiConsumer<String, NBTTagCompound> send;
    private final Consumer<AEItemKey> locate;
    /**
     * Receives the active scissor box in drawBoard; only the first four entries are read.
     */
    private final IntBuffer clipBuffer = BufferUtils.createIntBuffer(16);
    /**
     * Set when a left press lands on the upload button, so the matching release can finish the
     * button press.
     */
    private boolean uploadPressed;
    /**
     * Null while the target is still being resolved, empty when the server found none, otherwise
     * the target name shown in the tooltip.
     */
    private String uploadTarget;
    /**
     * Form that the last upload target query was sent for; a reply is kept only while form still
     * equals it.
     */
    private StarmapPatternForm targetForm;
    /**
     * Increased on each target query and on open(), so replies to older queries are ignored.
     */
    private int targetRevision;
    /**
     * Time in milliseconds before which no repeated target query is sent for an unchanged form.
     */
    private long nextTargetQuery;

    /**
     * Form as opened or restored; comparing it with form tells whether there are unsaved edits.
     */
    private StarmapPatternForm base;
    private StarmapPatternForm form;
    private StarmapEditorPanel board;
    private @Nullable AEItemKey definition;
    private @Nullable AEItemKey duplicate;
    private int writable;
    private int readOnly;
    private long blanks;
    /**
     * One of "live", "readonly", "draft", "copy", "unsaved" or "material" as handled below; it
     * decides locking, status text, button labels and the copy flag of commands.
     */
    private String origin;
    private Menu menu = Menu.NONE;
    /**
     * Index of the first encoder shown in the menu; menuCursor is the entry chosen with the arrow
     * keys.
     */
    private int first;
    private int menuCursor;
    /**
     * A provider list was requested for requestedTargets and its reply has not yet been shown.
     */
    private boolean awaitingTargets;
    private boolean keyboardSelection;
    private StarmapPatternForm requestedTargets;
    private ItemStack preview = ItemStack.field_190927_a;
    /**
     * Increased for each new preview so that a late server reply for an older form is dropped.
     */
    private int previewRevision;
    private long previewAt;
    private boolean previewQueued;
    /**
     * Primary output decoded from a crafting preview; carried over as the only output when
     * switching to another encoder type.
     */
    private @Nullable GenericStack result;
    /**
     * Screen position of the panel's top-left corner, computed by layout().
     */
    private int left;
    private int top;
    /**
     * Window size the viewport was built for; a change rebuilds the viewport.
     */
    private int displayWidth;
    private int displayHeight;
    private StarmapViewport viewport;
    private StarmapEditorPanel.Context context;
    private String footerText = "";

    /**
     * The panel starts closed because form is null until open() runs.
     */
    public StarmapEditorPanels(GuiStarmap screen, Consumer<AEItemKey> locate) {
        this.screen = screen;
        uploadButton = new PatternUploadButton(this::upload, this::uploadTargetTooltip);
        var container = screen.getContainer();
        picker = new ProviderSelectionOverlay<>(screen);
        this.container = container;
        this.send = container::sendCommand;
        this.locate = locate;
    }

    private static String label(String key, Object... args) {
        return I18n.func_135052_a("gui.ae2.StarmapEditor." + key, args);
    }

    /**
     * The picker is laid out in panel units from the screen origin, not from left and top.
     */
    private static Point pickerMouse(int x, int y) {
        return new Point(StarmapViewport.panelCoordinate(x), StarmapViewport.panelCoordinate(y));
    }

    private AppEngSlot footerSlot(int index, SlotSemantic semantic, SlotBackgroundIcon icon) {
        var pos = encodingStyle.getSlots().get(semantic.id()).resolve(footerBounds);
        var slot =
                new AppEngSlot(footerInventory.createGuiWrapper(), index, pos.x(), pos.y());
        slot.setBackgroundIcon(icon);
        return slot;
    }

    /**
     * Pending upload target and preview replies for a previous form are invalidated here. With a
     * stored definition the preview is that item itself, and the previewRevision bump drops any
     * server preview still in flight.
     */
    public void open(
            String origin,
            @Nullable AEItemKey definition,
            StarmapPatternForm form,
            int writable,
            int readonly,
            @Nullable AEItemKey duplicate) {
        uploadTarget = null;
        targetForm = null;
        targetRevision++;
        this.definition = definition;
        this.origin = origin;
        base = form;
        this.form = form;
        this.writable = writable;
        readOnly = readonly;
        this.duplicate = duplicate;
        resetMenu();
        createBoard();
        if (definition == null) preview();
        else {
            previewRevision++;
            previewQueued = false;
            setPreview(definition.toStack(1));
        }
    }

    /**
     * Returns null when closed; origin is saved in the state but restore() does not reapply it.
     */
    @Nullable State snapshot() {
        return isOpen() ? new State(origin, definition, base, form, duplicate) : null;
    }

    /**
     * Outside scratch mode the state applies only to the same definition and the same base form;
     * in scratch mode its base is adopted too, so unsaved edits keep being detected.
     */
    boolean restore(State state, boolean scratch) {
        if (!scratch && (!Objects.equals(definition, state.definition)
                || !base.equals(state.base))) return false;
        if (scratch) base = state.base;
        form = state.form;
        duplicate = state.duplicate;
        createBoard();
        preview();
        return true;
    }

    /**
     * Board and context are cleared with the form, so the panel counts as closed until open() runs
     * again.
     */
    public void close() {
        blurText();
        base = null;
        form = null;
        board = null;
        context = null;
        duplicate = null;
        previewQueued = false;
        // Safe with a null form because setPreview reads the form type only for a non-empty stack.
        setPreview(ItemStack.field_190927_a);
        resetMenu();
    }

    public boolean isOpen() {
        return form != null;
    }

    public @Nullable StarmapPatternForm form() {
        return form;
    }

    public void updateCounts(int writable, int readonly) {
        this.writable = writable;
        readOnly = readonly;
    }

    /**
     * Negative counts are treated as zero, and a zero count leaves the blank slot empty.
     */
    public void setBlankCount(long count) {
        if (blanks == count) return;
        blanks = Math.max(0, count);
        footerInventory.setStack(0, blanks > 0
                ? new GenericStack(AEItemKey.of(AEItems.BLANK_PATTERN.asItem()), blanks)
                : null);
    }

    /**
     * Only live, readonly and draft forms with a definition can switch variants, and only if the
     * screen reports more than one variant for the node.
     */
    private @Nullable StarmapChart.Node variant() {
        if (definition == null || !("live".equals(origin) || "readonly".equals(origin)
                || "draft".equals(origin))) {
            return null;
        }
        var node = screen.editorVariant(definition, "draft".equals(origin));
        return node != null && node.canSwitchVariant() ? node : null;
    }

    /**
     * Locked means a readonly origin, or a live form with no writable copies left.
     */
    private boolean locked() {
        return "readonly".equals(origin) || "live".equals(origin) && writable == 0;
    }

    /**
     * Draft and live forms that differ from their base must be saved before copying; other origins
     * never need it.
     */
    private boolean needsConfirm() {
        return ("draft".equals(origin) || "live".equals(origin)) && !base.equals(form);
    }

    private boolean canCopy() {
        return !preview.func_190926_b() && !needsConfirm();
    }

    /**
     * An unlocked form can upload any non-empty preview; a locked one only while it is unchanged.
     */
    private boolean canUpload() {
        return !preview.func_190926_b() && (!locked() || !needsConfirm());
    }

    /**
     * Closes the picker and menu and drops any pending provider request, so a late targets() reply
     * is rejected.
     */
    private void resetMenu() {
        uploadPressed = false;
        picker.close();
        menu = Menu.NONE;
        first = 0;
        menuCursor = 0;
        awaitingTargets = false;
        keyboardSelection = false;
        requestedTargets = null;
    }

    ProviderSelectionOverlay<?> providerPicker() {
        return picker;
    }

    /**
     * Reply to a "targets" request. It is shown only if it answers the request for the current
     * form; if the form changed after the right-click, the server side selection is closed
     * instead.
     */
    public void targets(String mappingText, boolean processing) {
        if (!isOpen() || !awaitingTargets || !form.equals(requestedTargets)) {
            container.closeProviderSelection();
            return;
        }
        awaitingTargets = false;
        picker.open("", mappingText, processing);
    }

    /**
     * A fresh context is made each time so that contexts held by a replaced board report
     * read-only. When no editor is registered for the type, the recipe board is used, with the
     * footer rectangle moved into board-local coordinates.
     */
    private void createBoard() {
        blurText();
        context = new BoardContext();
        board = StarmapClientEditors.create(form.type());
        if (board == null) {
            var localFooter = new Rectangle(footerBounds);
            localFooter.translate(-BOARD.x, -BOARD.y);
            board = new StarmapRecipeBoard(
                    form.type().equals(StarmapEncoders.CRAFTING),
                    () -> result,
                    context,
                    screen,
                    encodingStyle,
                    localFooter);
        }
    }

    /**
     * Crafting and processing encode on the client right away; other types clear the preview and
     * wait 90,000,000 ns, which is 90 ms, before requestQueuedPreview sends them.
     */
    private void preview() {
        previewRevision++;
        var builtin = form.type().equals(StarmapEncoders.CRAFTING)
                || form.type().equals(StarmapEncoders.PROCESSING);
        // Non-builtin encoders are previewed by the server after a short delay
        previewQueued = !builtin;
        if (previewQueued) {
            setPreview(ItemStack.field_190927_a);
            previewAt = System.nanoTime() + 90_000_000L;
        } else {
            var encoder = StarmapEncoders.get(form.type());
            setPreview(Objects.requireNonNull(encoder).encode(mc.field_71441_e, form));
        }
    }

    /**
     * Called every frame from draw(); the nanoTime difference is compared with zero so the check
     * also holds across counter wraparound.
     */
    private void requestQueuedPreview() {
        if (!previewQueued || System.nanoTime() - previewAt < 0L) return;
        previewQueued = false;
        var args = new NBTTagCompound();
        args.func_74768_a("revision", previewRevision);
        args.func_74782_a("form", form.save());
        send.accept("preview", args);
    }

    /**
     * Only the reply for the latest preview revision is applied; a null definition means the form
     * could not be encoded.
     */
    public void acceptPreview(int revision, @Nullable AEItemKey definition) {
        if (!isOpen() || revision != previewRevision) return;
        setPreview(definition == null ? ItemStack.field_190927_a : definition.toStack(1));
    }

    /**
     * result is cleared first and set again only when a crafting preview decodes to a pattern.
     */
    private void setPreview(ItemStack stack) {
        preview = stack;
        footerInventory.setStack(1, GenericStack.fromItemStack(stack));
        result = null;
        if (!preview.func_190926_b() && form.type().equals(StarmapEncoders.CRAFTING)) {
            var pattern = PatternDetailsHelper.decodePattern(preview, mc.field_71441_e);
            if (pattern != null) result = pattern.getPrimaryOutput();
        }
    }

    /**
     * Falls back to the encoder id text when no translation exists for it.
     */
    private String name(ResourceLocation type) {
        if (type.equals(StarmapEncoders.CRAFTING)) return I18n.func_135052_a("gui.ae2.CraftingPattern");
        if (type.equals(StarmapEncoders.PROCESSING)) return I18n.func_135052_a("gui.ae2.ProcessingPattern");
        var key = "starmap.encoder." + type.func_110624_b() + "." + type.func_110623_a();
        return I18n.func_188566_a(key) ? I18n.func_135052_a(key) : type.toString();
    }

    /**
     * Choosing the current type only closes the menu. A locked form becomes a copy so it can be
     * edited, the encoder data starts empty, and a crafting form's decoded output becomes the new
     * form's single output.
     */
    private void select(ResourceLocation id) {
        resetMenu();
        if (id.equals(form.type())) return;
        if (locked()) origin = "copy";
        var inputs = inputsFor(id);
        var outputs = form.outputs();
        if (form.type().equals(StarmapEncoders.CRAFTING) && result != null) {
            outputs = ObjectLists.singleton(result);
        }
        form = new StarmapPatternForm(id, inputs, outputs, new NBTTagCompound());
        createBoard();
        preview();
    }

    /**
     * Example: twelve processing inputs with a fluid at index 2 and 64 stone at index 0 become a
     * nine-entry grid with stone × 1 at 0 and null at 2; other types keep the inputs unchanged.
     */
    private List<GenericStack> inputsFor(ResourceLocation id) {
        var inputs = form.inputs();
        if (id.equals(StarmapEncoders.CRAFTING)) {
            // Crafting grids only hold single items in at most nine slots
            var grid = new ObjectArrayList<GenericStack>();
            for (var i = 0; i < Math.min(9, inputs.size()); i++) {
                var input = inputs.get(i);
                grid.add(input != null && input.what() instanceof AEItemKey
                        ? new GenericStack(input.what(), 1) : null);
            }
            inputs = grid;
        }
        return inputs;
    }

    private String saveLabel() {
        return label("live".equals(origin) ? "applyChanges" : "saveDraft");
    }

    /**
     * Any origin not listed, such as draft, shows the duplicate label when a duplicate exists and
     * the draft label otherwise.
     */
    private String statusText() {
        return switch (origin) {
            case "live" -> label("counts", writable, readOnly);
            case "readonly" -> label("readOnly");
            case "material" -> "";
            case "copy" -> label("copy");
            case "unsaved" -> duplicate == null ? "" : label("duplicate");
            default -> duplicate != null ? label("duplicate") : label("draft");
        };
    }

    /**
     * A second footer row is needed when the locate button is shown or the status text is wider
     * than 95 units. At progress 1 left equals target, 89% of the width minus the panel width; at
     * progress 0 it is width + 4, just past the right edge. top centers the body at 43% of the
     * height.
     */
    public void layout(int width, int height, float progress) {
        if (viewport == null
                || displayWidth != mc.field_71443_c
                || displayHeight != mc.field_71440_d) {
            displayWidth = mc.field_71443_c;
            displayHeight = mc.field_71440_d;
            viewport = StarmapViewport.from(mc);
        }
        picker.setViewport(
                StarmapViewport.panelCoordinate(width),
                StarmapViewport.panelCoordinate(height),
                UNIT * viewport.pixelScale());
        if (!isOpen()) return;
        footerText = statusText();
        var secondRow = !locked() && (duplicate != null
                || mc.field_71466_p.func_78256_a(footerText) > saveBounds.x - 13);
        saveBounds.y = secondRow ? 105 : 89;
        body.height = secondRow ? HEIGHT_WITH_SECOND_ROW : HEIGHT;
        // Slide in from the right edge as progress goes from 0 to 1
        var target = Math.round(width * 0.89f - WIDTH * UNIT);
        left = Math.round(target + (1.0f - progress) * (width - target + 4));
        top = Math.round(height * 0.43f - body.height * UNIT / 2.0f);
    }

    /**
     * Converts a panel rectangle to screen bounds using the current position.
     */
    private Rectangle virtual(Rectangle r) {
        return StarmapViewport.panelBounds(left, top, r);
    }

    /**
     * Inverse of the panel translation: screen x to panel units relative to left.
     */
    private int x(int v) {
        return StarmapViewport.panelCoordinate(v - left);
    }

    private int y(int v) {
        return StarmapViewport.panelCoordinate(v - top);
    }

    private int count() {
        return StarmapEncoders.all().size();
    }

    /**
     * Height is rows × 17 + 8, with rows clamped to 1..7: three encoders give 59, ten give 127.
     */
    private Rectangle popup() {
        var rows = Math.clamp(count(), 1, MENU_ROWS);
        return new Rectangle(66, 30, 131, rows * 17 + 8);
    }

    /**
     * Picker bounds are in panel units from the screen origin and are grown by 6 on each side
     * before conversion.
     */
    public List<Rectangle> exclusionAreas() {
        if (!isOpen()) return ObjectLists.emptyList();
        var rects = new ObjectArrayList<Rectangle>(3);
        rects.add(virtual(body));
        rects.add(virtual(MODE));
        if (menu != Menu.NONE) rects.add(virtual(popup()));
        if (picker.isVisible()) {
            var bounds = picker.getBounds();
            bounds.grow(6, 6);
            rects.add(StarmapViewport.panelBounds(0, 0, bounds));
        }
        return rects;
    }

    /**
     * Covers the body, the mode button outside its right edge, and the menu while it is open.
     */
    public boolean contains(int vx, int vy) {
        if (!isOpen()) return false;
        var x = x(vx);
        var y = y(vy);
        return body.contains(x, y) || MODE.contains(x, y)
                || menu != Menu.NONE && popup().contains(x, y);
    }

    private void button(String title, Rectangle r, boolean enabled, int x, int y) {
        StarmapPanelPaint.button(title, r.x, r.y, r.width, r.height, enabled, r.contains(x, y));
    }

    /**
     * Requests a due server preview before drawing. The matrix push is undone in finally so an
     * exception while drawing cannot leave the panel transform on the stack.
     */
    public void draw(int vx, int vy) {
        if (!isOpen()) return;
        requestQueuedPreview();
        var mx = x(vx);
        var my = y(vy);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(left, top, 0.0f);
            GlStateManager.func_179152_a(UNIT, UNIT, 1.0f);
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            StarmapPanelPaint.frame(0, 0, WIDTH, body.height);
            encodingFooter.copy()
                    .src(encodingFooter.getSrcX() + 4, encodingFooter.getSrcY(), WIDTH - 8, 84)
                    .dest(4, 4)
                    .blit();
            mc.field_71466_p.func_78276_b(
                    I18n.func_135052_a("gui.ae2.PatternEncoding"), 8, 7, 0x404040);
            var variant = variant();
            if (variant != null) {
                button(label("variant", variant.variantCount()), VARIANT, base.equals(form),
                        mx,
                        my);
            }
            // Hide the hover state of anything below an open menu
            var menuCoversSlot = menu != Menu.NONE && popup().contains(mx, my);
            // Passing a far-off mouse position removes board hover while the menu covers it.
            drawBoard(menuCoversSlot ? -100_000 : mx, menuCoversSlot ? -100_000 : my);
            // Without a duplicate the status text gets 160 units; with one it stops before the
            // locate button, at 108.
            var statusWidth = (duplicate == null ? 169 : LOCATE.x - 3) - 9;
            mc.field_71466_p.func_78276_b(
                    mc.field_71466_p.func_78269_a(footerText, statusWidth), 9, 92,
                    0x404040);
            if (duplicate != null) button(label("locate"), LOCATE, true, mx, my);
            if (!locked()) {
                button(saveLabel(), saveBounds, !preview.func_190926_b(), mx, my);
            }
            screen.drawEditorSlot(blankSlot,
                    !menuCoversSlot && AEBaseGui.func_146981_a(blankSlot, mx, my));
            // Position and enabled state are set every frame, because the button is drawn by hand
            // in panel space.
            uploadButton.field_146128_h = uploadBounds.x;
            uploadButton.field_146129_i = uploadBounds.y;
            uploadButton.field_146124_l = canUpload();
            uploadButton.func_191745_a(mc, mx, my, mc.func_184121_ak());
            screen.drawEditorSlot(resultSlot,
                    !menuCoversSlot && AEBaseGui.func_146981_a(resultSlot, mx, my));
            StarmapPanelPaint.icon(Icon.TAB_BUTTON_BACKGROUND, MODE.x, MODE.y, MODE.width,
                    MODE.height);
            var encoder = StarmapEncoders.get(form.type());
            if (encoder != null) StarmapPanelPaint.icon(encoder.icon(), MODE.x + 3, MODE.y + 3, 16, 16);
            if (menu != Menu.NONE) drawMenu(mx, my);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    boolean choosingProvider() {
        return picker.isVisible();
    }

    void tick() {
        picker.tick();
    }

    /**
     * Drawn in its own layer across the whole viewport in panel units, without the panel's left
     * and top offset.
     */
    void drawPicker(int x, int y) {
        if (!picker.isVisible()) return;
        GuiStarmap.beginGuiLayer();
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179152_a(UNIT, UNIT, 1.0f);
            picker.updateBeforeRender();
            picker.drawAbsoluteLayer(
                    new Rectangle(
                            0,
                            0,
                            StarmapViewport.panelCoordinate(viewport.width()),
                            StarmapViewport.panelCoordinate(viewport.height())),
                    pickerMouse(x, y));
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Both clipping and hit testing use the wider area for processing forms on the recipe board.
     */
    private Rectangle boardArea() {
        return board instanceof StarmapRecipeBoard
                && form.type().equals(StarmapEncoders.PROCESSING) ? PROCESSING_AREA : BOARD;
    }

    /**
     * The scissor box is in window pixels and is intersected with any box already active, so the
     * board cannot draw outside an enclosing clip. Sizes are held at zero or more because an empty
     * intersection would give negative values, which glScissor rejects. The attribute push
     * restores the earlier scissor state afterwards.
     */
    private void drawBoard(int mx, int my) {
        var clip = viewport.scissorBounds(virtual(boardArea()));
        var x = clip.x;
        var y = clip.y;
        var right = clip.x + clip.width;
        var upper = clip.y + clip.height;
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        GlStateManager.func_179094_E();
        try {
            // Intersect with any scissor box that is already active
            if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
                clipBuffer.clear();
                GL11.glGetInteger(GL11.GL_SCISSOR_BOX, clipBuffer);
                right = Math.min(right, clipBuffer.get(0) + clipBuffer.get(2));
                upper = Math.min(upper, clipBuffer.get(1) + clipBuffer.get(3));
                x = Math.max(x, clipBuffer.get(0));
                y = Math.max(y, clipBuffer.get(1));
            }
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(x, y, Math.max(0, right - x), Math.max(0, upper - y));
            GlStateManager.func_179109_b(BOARD.x, BOARD.y, 0f);
            // The board draws relative to BOARD even when the clip uses PROCESSING_AREA, so mouse
            // coordinates are shifted the same way.
            board.draw(context, mx - BOARD.x, my - BOARD.y, mc.func_184121_ak());
        } finally {
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
        }
    }

    /**
     * Rows start 4 units below the menu top, 17 apart. After a key press the cursor decides the
     * highlight; otherwise the row under the mouse does.
     */
    private void drawMenu(int mx, int my) {
        var r = popup();
        StarmapPanelPaint.frame(r.x, r.y, r.width, r.height);
        if (count() == 0) {
            mc.field_71466_p.func_78276_b(label("empty"), r.x + 5, r.y + 8, 0x404040);
            return;
        }
        for (var i = first; i < Math.min(count(), first + MENU_ROWS); i++) {
            var y = r.y + 4 + (i - first) * 17;
            var highlighted =
                    keyboardSelection ? i == menuCursor : r.contains(mx, my) && my >= y
                            && my < y + 16;
            var encoder = StarmapEncoders.all().get(i);
            StarmapPanelPaint.icon(encoder.icon(), r.x + 5, y + 1, 14, 14);
            StarmapPanelPaint.button(
                    name(encoder.id()),
                    r.x + 21,
                    y,
                    r.width - 25,
                    16,
                    true,
                    highlighted);
        }
    }

    /**
     * Used as the upload button's tooltip supplier, so the query runs while the tooltip is shown.
     * A changed form resets the shown target to resolving, and each query gets a new revision so
     * only the newest reply is kept.
     */
    private ITextComponent uploadTargetTooltip() {
        var now = System.currentTimeMillis();
        // Ask the server for the upload target at most every 500 ms, or at once when the form changed
        if (!form.equals(targetForm) || now >= nextTargetQuery) {
            if (!form.equals(targetForm)) uploadTarget = null;
            targetForm = form;
            nextTargetQuery = now + 500L;
            var tag = new NBTTagCompound();
            tag.func_74782_a("form", form.save());
            tag.func_74768_a("revision", ++targetRevision);
            send.accept("uploadTarget", tag);
        }
        return uploadTarget == null ? ButtonToolTips.PatternUploadResolvingTarget.text()
                : uploadTarget.isEmpty() ? ButtonToolTips.PatternUploadNoTarget.text()
                        : ButtonToolTips.PatternUploadTarget.text(uploadTarget);
    }

    /**
     * Replies for an older revision or a form that has since changed are dropped.
     */
    void acceptUploadTarget(int revision, String name) {
        if (isOpen() && revision == targetRevision && form.equals(targetForm)) {
            uploadTarget = name;
        }
    }

    /**
     * A right-click asks for a provider list, answered through targets(); otherwise the form is
     * uploaded directly.
     */
    private void upload(boolean chooseProvider) {
        if (!canUpload()) {
            return;
        }
        if (chooseProvider) {
            awaitingTargets = true;
            requestedTargets = form;
        }
        command(chooseProvider ? "targets" : "upload");
    }

    /**
     * The copy flag tells the server the form came from a copy; "take" also sends whether shift is
     * held.
     */
    private void command(String name) {
        var tag = new NBTTagCompound();
        tag.func_74782_a("form", form.save());
        tag.func_74757_a("copy", "copy".equals(origin));
        if (name.equals("take")) {
            tag.func_74757_a("shift", GuiScreen.func_146272_n());
        }
        send.accept(name, tag);
    }

    /**
     * Indices outside the encoder list are ignored.
     */
    private void choose(int i) {
        if (i < 0 || i >= count()) return;
        select(StarmapEncoders.all().get(i).id());
    }

    /**
     * While the picker is visible it takes every click and closes when it does not handle one. A
     * menu click picks the row under the mouse: a click 40 units below the first row top gives row
     * 2, so encoder first + 2.
     */
    public boolean click(int vx, int vy, int button) {
        if (!isOpen()) return false;
        var mx = x(vx);
        var my = y(vy);
        if (picker.isVisible()) {
            if (!picker.onMouseDown(pickerMouse(vx, vy), button)) {
                picker.close();
            }
            return true;
        }
        // Clicks on the menu or outside the board end text editing on the board.
        if (menu != Menu.NONE || !boardArea().contains(mx, my)) blurText();
        if (menu != Menu.NONE && popup().contains(mx, my)) {
            var r = popup();
            if (button == 0 && my >= r.y + 4 && my < r.y + r.height - 4) {
                choose(first + (my - r.y - 4) / 17);
            }
            return true;
        }
        var variant = variant();
        if (variant != null && VARIANT.contains(mx, my)) {
            if (base.equals(form) && (button == 0 || button == 1)) {
                screen.choosePattern(variant, virtual(VARIANT), true);
            }
            return true;
        }
        // Right-click toggles the encoder menu. Left-click moves to the next encoder, wrapping to
        // the first; an unlisted type gives index -1 and so also selects the first.
        if (MODE.contains(mx, my)) {
            if (button == 1) {
                var show = menu != Menu.TYPES;
                resetMenu();
                if (show) menu = Menu.TYPES;
            } else if (button == 0) {
                // Left click cycles to the next encoder type
                var all = StarmapEncoders.all();
                var current = all.indexOf(StarmapEncoders.get(form.type()));
                if (!all.isEmpty()) {
                    select(all.get((current + 1) % all.size()).id());
                }
            }
            return true;
        }
        // Any click past the menu and buttons closes the menu; clicks outside the body are passed
        // back to the screen.
        resetMenu();
        if (!body.contains(mx, my)) {
            return false;
        }
        if (boardArea().contains(mx, my)) {
            board.mouseClicked(context, mx - BOARD.x, my - BOARD.y, button);
        } else if (duplicate != null
                && LOCATE.contains(mx, my)
                && button == 0) {
            locate.accept(duplicate);
        } else if (saveBounds.contains(mx, my) && button == 0 && !locked()
                && !preview.func_190926_b()) {
            command("confirm");
        } else if (uploadBounds.contains(mx, my) && canUpload()) {
            if (button == 1) {
                upload(true);
            } else if (button == 0) {
                // The press is only remembered here; release() completes it so the button acts on
                // mouse up.
                uploadPressed = uploadButton.func_146116_c(mc, mx, my);
            }
        } else if (AEBaseGui.func_146981_a(resultSlot, mx, my) && button == 0 && blanks > 0
                && canCopy()) {
            command("take");
        }
        return true;
    }

    /**
     * Scrolling up moves the menu window up one row. first stays in 0..count - 7, so with ten
     * encoders it ranges from 0 to 3, and scrolling returns control to the mouse highlight.
     */
    public boolean scroll(int vx, int vy, int delta) {
        if (picker.isVisible()) {
            picker.onMouseWheel(pickerMouse(vx, vy), Integer.signum(delta));
            return true;
        }
        if (!contains(vx, vy)) {
            return false;
        }
        var mx = x(vx);
        var my = y(vy);
        if (menu != Menu.NONE && popup().contains(mx, my)) {
            first = Math.clamp(first - Integer.signum(delta), 0, Math.max(0, count() - MENU_ROWS));
            menuCursor = first;
            keyboardSelection = false;
        } else if (boardArea().contains(mx, my)) {
            board.mouseScrolled(context, mx - BOARD.x, my - BOARD.y, delta);
        }
        return true;
    }

    /**
     * Drags go to the board only while no menu is open.
     */
    public boolean drag(int vx, int vy, int button, long elapsed) {
        if (picker.isVisible()) {
            return picker.onMouseDrag(pickerMouse(vx, vy), button);
        }
        return isOpen() && menu == Menu.NONE && board.mouseDragged(
                context, x(vx) - BOARD.x, y(vy) - BOARD.y, button, elapsed);
    }

    /**
     * A pending upload press is finished before the picker gets the release, so the upload button
     * still reacts if the picker opened meanwhile.
     */
    public boolean release(int vx, int vy, int button) {
        if (button == 0 && uploadPressed) {
            uploadPressed = false;
            uploadButton.func_146118_a(x(vx), y(vy));
            return true;
        }
        if (picker.isVisible()) {
            return picker.onMouseUp(pickerMouse(vx, vy), button);
        }
        return isOpen() && board.mouseReleased(context, x(vx) - BOARD.x, y(vy) - BOARD.y, button);
    }

    public void blurText() {
        if (board != null && board.typing(context)) board.blurText(context);
    }

    /**
     * While the picker is visible, typing means one of its text fields has focus.
     */
    public boolean typing() {
        if (picker.isVisible()) {
            return CollectionLoops.anyMatch(picker.getTextFields(), GuiTextField::func_146206_l);
        }
        return isOpen() && menu == Menu.NONE && board.typing(context);
    }

    /**
     * Up and down move the cursor within the encoder list, and first is clamped so the cursor
     * stays visible: cursor 8 with first 0 gives first 2, showing rows 2 to 8.
     */
    public boolean key(char typed, int key) {
        if (!isOpen()) return false;
        if (picker.isVisible()) {
            picker.onKeyTyped(typed, key);
            return true;
        }
        if (menu == Menu.NONE) return board.keyTyped(context, typed, key);
        // Escape closes the menu, arrow keys move the cursor, enter picks the entry
        if (key == Keyboard.KEY_ESCAPE) {
            resetMenu();
            return true;
        }
        if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
            keyboardSelection = true;
            menuCursor = Math.clamp(
                    menuCursor + (key == Keyboard.KEY_UP ? -1 : 1), 0, Math.max(0, count() - 1));
            first = Math.clamp(first, Math.max(0, menuCursor - MENU_ROWS + 1), menuCursor);
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            choose(menuCursor);
        }
        return true;
    }

    /**
     * Returns the stack under the mouse for lookups: a board entry, the blank patterns with their
     * full count, or the preview.
     */
    public @Nullable GenericStack ingredient(int vx, int vy) {
        if (!contains(vx, vy)) return null;
        var mx = x(vx);
        var my = y(vy);
        if (menu != Menu.NONE && popup().contains(mx, my)) return null;
        if (boardArea().contains(mx, my)) return board.ingredientAt(
                context, mx - BOARD.x, my - BOARD.y);
        if (AEBaseGui.func_146981_a(blankSlot, mx, my) && blanks > 0) {
            return new GenericStack(AEItemKey.of(AEItems.BLANK_PATTERN.asItem()), blanks);
        }
        return AEBaseGui.func_146981_a(resultSlot, mx, my) ? GenericStack.fromItemStack(preview)
                : null;
    }

    /**
     * Menu rows use the same index arithmetic as click(). Hovering the upload button builds its
     * tooltip, which may send a target query.
     */
    public List<String> tooltip(int vx, int vy) {
        if (picker.isVisible()) {
            var mouse = pickerMouse(vx, vy);
            var tip = picker.getTooltip(mouse.x(), mouse.y());
            var lines = new ObjectArrayList<String>();
            if (tip != null) for (var line : tip.content()) lines.add(line.func_150254_d());
            return lines;
        }
        if (!contains(vx, vy)) return ObjectLists.emptyList();
        var mx = x(vx);
        var my = y(vy);
        if (menu != Menu.NONE && popup().contains(mx, my)) {
            var r = popup();
            if (my < r.y + 4 || my >= r.y + r.height - 4) return ObjectLists.emptyList();
            var i = first + (my - r.y - 4) / 17;
            return i < count() ? ObjectLists.singleton(
                    name(StarmapEncoders.all().get(i).id())) : ObjectLists.emptyList();
        }
        if (VARIANT.contains(mx, my) && variant() != null) {
            return ObjectLists.singleton(label(
                    base.equals(form) ? "chooseVariant" : "saveBeforeSwitch"));
        }
        if (boardArea().contains(mx, my)) {
            return board.tooltip(context, mx - BOARD.x, my - BOARD.y);
        }
        if (MODE.contains(mx, my)) {
            return ObjectArrayList.of(name(form.type()), label("mode"));
        }
        if (!locked() && saveBounds.contains(mx, my)) {
            return "live".equals(origin) && needsConfirm()
                    ? ObjectArrayList.of(
                            saveLabel(),
                            label("replaceCopies", writable))
                    : ObjectLists.singleton(saveLabel());
        }
        if (uploadBounds.contains(mx, my)) {
            var lines = new ObjectArrayList<String>();
            for (var line : uploadButton.getTooltipMessage()) lines.add(line.func_150254_d());
            if ("live".equals(origin) && needsConfirm()) lines.add(label("uploadCopy"));
            return lines;
        }
        if (AEBaseGui.func_146981_a(resultSlot, mx, my)) {
            var lines = new ObjectArrayList<String>();
            if (!preview.func_190926_b()) {
                for (var line : AEKeyRendering.getTooltip(AEItemKey.of(preview))) {
                    lines.add(line.func_150254_d());
                }
            }
            lines.add(needsConfirm()
                    ? label("unconfirmed")
                    : blanks > 0 ? label("take") : label("noBlanks"));
            return lines;
        }
        return ObjectLists.emptyList();
    }

    /**
     * Locked forms and open overlays accept no drops. Each board area is clipped to the board's
     * 124 × 66 local size, and areas that fall fully outside are skipped.
     */
    public List<Rectangle> ghostAreas(GenericStack ingredient) {
        if (!isOpen() || locked() || picker.isVisible() || menu != Menu.NONE) {
            return ObjectLists.emptyList();
        }
        var areas = new ObjectArrayList<Rectangle>();
        for (var local : board.ghostAreas(context, ingredient)) {
            var clip = local.intersection(new Rectangle(0, 0, BOARD.width, BOARD.height));
            if (clip.isEmpty()) continue;
            clip.translate(BOARD.x, BOARD.y);
            areas.add(virtual(clip));
        }
        return areas;
    }

    /**
     * Drops are accepted only inside the board area, and only if the board places the ingredient.
     */
    public boolean ghost(int vx, int vy, GenericStack ingredient) {
        if (!isOpen() || locked() || picker.isVisible() || menu != Menu.NONE) return false;
        var mx = x(vx);
        var my = y(vy);
        return boardArea().contains(mx, my)
                && board.placeGhost(context, mx - BOARD.x, my - BOARD.y, ingredient);
    }

    /**
     * NONE means no popup; TYPES is the encoder type menu.
     */
    private enum Menu { NONE, TYPES }

    /**
     * Snapshot of an open editor used by snapshot() and restore().
     */
    record State(String origin, @Nullable AEItemKey definition,
            StarmapPatternForm base, StarmapPatternForm form,
            @Nullable AEItemKey duplicate) {

        /**
         * True for the same origins that allow variant switching.
         */
        boolean resumesSource() {
            return "live".equals(origin) || "readonly".equals(origin)
                    || "draft".equals(origin);
        }

        public @Nullable AEItemKey definition() {
            return definition;
        }

        public @Nullable AEItemKey duplicate() {
            return duplicate;
        }
    }

    /**
     * Reads the panel's current fields on every call, so form() always returns the latest form.
     */
    private final class BoardContext implements StarmapEditorPanel.Context {
        @Override
        public StarmapPatternForm form() {
            return form;
        }

        @Override
        public int width() {
            return BOARD.width;
        }

        @Override
        public int height() {
            return BOARD.height;
        }

        /**
         * Locked covers readonly forms and live forms with no writable copies.
         */
        @Override
        public boolean readOnly() {
            // A context from a replaced board can no longer edit
            return this != context || !isOpen() || locked();
        }

        /**
         * Edits that change the encoder type are ignored; type changes go only through select().
         * The menu and picker are closed because they belong to the earlier form.
         */
        @Override
        public void setForm(StarmapPatternForm next) {
            if (readOnly() || !next.type().equals(form.type())) return;
            form = next;
            resetMenu();
            preview();
        }
    }
}
