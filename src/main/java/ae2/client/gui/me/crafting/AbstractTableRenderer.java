package ae2.client.gui.me.crafting;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.StackWithBounds;
import ae2.client.gui.style.PaletteColor;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Re-usable widget to render tabular data, such as CPU jobs or tabular recipe views.
 */
public abstract class AbstractTableRenderer<T> {
    /**
     * The width of each table cell, in pixel
     */
    private static final int CELL_WIDTH = 67;

    /**
     * The height of each table cell, in pixel
     */
    private static final int CELL_HEIGHT = 22;

    /**
     * Number of columns in the table
     */
    private static final int COLS = 3;

    /**
     * Gap between adjacent cells, in pixel
     */
    private static final int CELL_BORDER = 1;
    /**
     * Extra pixels between description lines, in unscaled screen space.
     */
    private static final int LINE_SPACING = 1;

    /**
     * Sizing factor for the text in the cell (before the item in the cell)
     */
    private static final float TEXT_SCALE = 0.5f;
    /**
     * Converts screen coordinates into the 0.5-scaled space, so every position is doubled before
     * drawing.
     */
    private static final float INV_TEXT_SCALE = 1.0f / TEXT_SCALE;

    /**
     * Reference screen that holds and passes through GUI events.
     */
    protected final AEBaseGui<?> screen;

    /**
     * Usual font renderer
     */
    private final FontRenderer fontRenderer;

    /**
     * Line height of the text
     */
    private final float lineHeight;

    /**
     * Immutable top-left corner position of the renderer.
     */
    private final int x, y;

    /**
     * Keys are compared by reference, so equal but distinct entries are each described separately.
     * Entries stay cached until clearSnapshotCache().
     */
    private final Reference2ObjectMap<T, List<String>> descriptionCache = new Reference2ObjectOpenHashMap<>();

    /**
     * Modifiable number of rows to render.
     */
    private int rows;

    /**
     * Calculated in render(...), returned by getHoveredStack(), getHoveredTooltip() and getHoveredEntry(), and
     * invalidated in clearSnapshotCache().
     */
    @Nullable
    private StackWithBounds hoveredStack;

    @Nullable
    private List<ITextComponent> hoveredTooltip;

    @Nullable
    private T hoveredEntry;

    public AbstractTableRenderer(AEBaseGui<?> screen, int x, int y, int rows) {
        this.screen = screen;
        this.x = x;
        this.y = y;
        this.fontRenderer = Minecraft.func_71410_x().field_71466_p;
        this.lineHeight = fontRenderer.field_78288_b * TEXT_SCALE;
        this.rows = rows;
    }

    /**
     * Ceiling division gives the total rows. 7 entries make 3 rows, so 2 visible rows leave 1
     * scrollable. The result is negative when everything fits: 4 entries in 5 rows gives -3.
     */
    protected static int getScrollableRows(int size, int rows) {
        // Compute by seeing how many rows are beyond what we can see
        return ((size + COLS - 1) / COLS) - rows;
    }

    public final void clearSnapshotCache() {
        this.descriptionCache.clear();

        this.hoveredStack = null;
        this.hoveredTooltip = null;
        this.hoveredEntry = null;
    }

    public final void render(int mouseX, int mouseY, List<T> entries, int scrollOffset) {
        // Only the RGB part of the palette color is kept; alpha is masked to 0.
        int defaultTextColor = Objects.requireNonNull(screen.getStyle())
                .getColor(PaletteColor.DEFAULT_TEXT_COLOR)
                .toARGB() & 0x00ffffff;

        // Hover state is collected in locals and published at the end. A render where no cell is
        // hovered therefore clears all three fields.
        List<ITextComponent> hoveredTooltip = null;
        StackWithBounds hoveredStack = null;
        T hoveredTableEntry = null;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < COLS; col++) {
                int i = (row + scrollOffset) * COLS + col;

                // This only leaves the column loop. Later rows have even larger indices, so
                // nothing more is drawn.
                if (i >= entries.size()) {
                    break;
                }

                var entry = entries.get(i);

                int cellX = this.x + col * (CELL_WIDTH + CELL_BORDER);
                int cellY = this.y + row * (CELL_HEIGHT + CELL_BORDER);

                // Background can be provided by the subclass
                int background = getEntryBackgroundColor(entry);
                if (background != 0) {
                    Gui.func_73734_a(cellX, cellY, cellX + CELL_WIDTH, cellY + CELL_HEIGHT, background);
                }

                var entryKey = getEntryKey(entry);
                // A cell without a stack shows only its background, with no text and no hover.
                if (entryKey != null) {
                    // Render the text description to the left of the entry
                    List<String> description = getEntryDescriptionCached(entry);
                    // Two lines at font height 9 take 2 × 4.5 + 1 = 10 px. Centered in a 22 px
                    // cell, they start 6 px down.
                    float textHeight = description.size() * lineHeight;
                    if (description.size() > 1) {
                        textHeight += (description.size() - 1) * LINE_SPACING;
                    }
                    float textY = Math.round(this.y
                            + (row * (CELL_HEIGHT + CELL_BORDER))
                            + (CELL_HEIGHT - textHeight) / 2.0f);
                    // The item sits 19 px left of the cell's right edge. Text is right-aligned 2
                    // px left of the item.
                    int itemX = cellX + CELL_WIDTH - 19;
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179152_a(TEXT_SCALE, TEXT_SCALE, 1.0f);
                    for (String line : description) {
                        int textWidth = fontRenderer.func_78256_a(line);
                        // Width is measured unscaled and then multiplied by TEXT_SCALE. Positions
                        // are multiplied by INV_TEXT_SCALE because the matrix is scaled by 0.5.
                        fontRenderer.func_175065_a(line,
                                (itemX - 2 - textWidth * TEXT_SCALE) * INV_TEXT_SCALE,
                                textY * INV_TEXT_SCALE,
                                defaultTextColor,
                                false);
                        textY += lineHeight + LINE_SPACING;
                    }
                    GlStateManager.func_179121_F(); // TEXT_SCALE

                    // Item
                    int itemY = cellY + 3;
                    AEKeyRendering.drawInGui(Minecraft.func_71410_x(), itemX, itemY, entryKey);

                    // Overlay can be provided by the subclass and is drawn on top of the item
                    int overlay = getEntryOverlayColor(entry);
                    // The overlay is drawn after the item so it tints the icon too.
                    if (overlay != 0) {
                        Gui.func_73734_a(cellX, cellY, cellX + CELL_WIDTH, cellY + CELL_HEIGHT, overlay);
                    }

                    // If the mouse is hovering over the cell, store the hovered entry
                    if (mouseX >= cellX && mouseX <= cellX + CELL_WIDTH
                            && mouseY >= cellY && mouseY <= cellY + CELL_HEIGHT) {
                        hoveredTooltip = getEntryTooltip(entry);
                        hoveredTableEntry = entry;
                        // Cell coordinates are relative to the GUI. The bounds add guiLeft and
                        // guiTop to make them absolute, and the stack carries amount 0.
                        hoveredStack = new StackWithBounds(
                                new GenericStack(entryKey, 0),
                                new Rectangle(screen.getGuiLeft() + cellX, screen.getGuiTop() + cellY, CELL_WIDTH,
                                        CELL_HEIGHT));
                    }
                }
            }
        }

        this.hoveredStack = hoveredStack;
        this.hoveredTooltip = hoveredTooltip;
        this.hoveredEntry = hoveredTableEntry;
    }

    @Nullable
    public StackWithBounds getHoveredStack() {
        return hoveredStack;
    }

    @Nullable
    public List<ITextComponent> getHoveredTooltip() {
        return hoveredTooltip;
    }

    @Nullable
    public T getHoveredEntry() {
        return hoveredEntry;
    }

    public int getScrollableRows(int size) {
        return getScrollableRows(size, this.rows);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        // Clamped so at least one row is always rendered.
        this.rows = Math.max(1, rows);
    }

    /**
     * Returns the description displayed to the left of the {@link AEKey AEKey's} rendered icon, cached per entry until
     * {@link #clearSnapshotCache()} is called.
     */
    protected final List<String> getEntryDescriptionCached(T entry) {
        return this.descriptionCache.computeIfAbsent(entry, this::getEntryDescription);
    }

    protected abstract List<String> getEntryDescription(T entry);

    /**
     * @return The {@link AEKey AEKey's} to render the icon on top of this entry.
     */
    protected abstract AEKey getEntryKey(T entry);

    protected abstract List<ITextComponent> getEntryTooltip(T entry);

    /**
     * @return The background color of this entry.
     */
    protected int getEntryBackgroundColor(T entry) {
        return 0;
    }

    /**
     * @return The overlay color of this entry.
     */
    protected int getEntryOverlayColor(T entry) {
        return 0;
    }
}
