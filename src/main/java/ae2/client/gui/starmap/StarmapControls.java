/*
 * Draws the star map screen's overlay controls and handles their input. These are three search
 * fields, match stepping with a paged result list, four selection buttons, filter/jei/help
 * buttons, a detail-or-help popup, a timed notice and a nested modifier panel. Every rectangle is
 * stored in a half-size space: draw scales GL by SCALE, each mouse entry point divides incoming
 * coordinates by SCALE, and virtual() scales rectangles back up for callers. Actions leave through
 * the constructor callbacks, the shared chart and the screen. layout must run before drawing or
 * hit testing, because all rectangles and sizes start at zero.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.AmountFormat;
import ae2.client.gui.style.GuiStyleManager;
import ae2.client.gui.widgets.AETextField;
import ae2.core.localization.GuiText;
import ae2.util.CollectionLoops;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Keyboard;

public final class StarmapControls {
    // Controls are laid out and drawn at double scale; incoming mouse coordinates are divided by this.
    private static final int SCALE = 2;
    /**
     * Packed RGB text colours: TEXT for main text, MUTED for labels and status lines, GOLD for
     * stock, read-only counts and highlighted result titles.
     */
    private static final int TEXT = 0xd3e8f3, MUTED = 0x96adbe, GOLD = 0xedc589;
    /**
     * Sizes in half-scale units; FIELD_HEIGHT doubles as the size of the stepping and selection
     * buttons, while the text fields themselves are 12 tall.
     */
    private static final int FIELD_WIDTH = 112, FIELD_HEIGHT = 16, BUTTON_HEIGHT = 17;
    /**
     * MAX_SOURCES is how many source rows the detail popup shows at once before scrolling.
     */
    private static final int SOURCE_HEIGHT = 13, MAX_SOURCES = 7;
    /**
     * Array order is the filter index passed to setFilter and compared with activeFilter in draw;
     * each entry is also a translation key.
     */
    private static final String[] FILTERS = {"all", "draft", "live"};
    /**
     * Help text is built in this order from "help.<key>" translation keys when the help popup is
     * placed.
     */
    private static final String[] INSTRUCTIONS =
            {"navigate", "inspect", "encode", "select", "import", "mode", "confirm", "upload", "take"};
    /**
     * PAGE_SIZE ties the result list page to MAX_SOURCES, so both show seven rows.
     */
    private static final int RESULT_HEIGHT = 24, PAGE_SIZE = MAX_SOURCES;
    private final FontRenderer font = Minecraft.func_71410_x().field_71466_p;
    private final Runnable setSearch;
    private final IntConsumer setFilter;
    private final Runnable toggleJei;
    private final BiConsumer<String, NBTTagCompound> send;
    private final Runnable closeEditor;
    private final GuiStarmap screen;
    /**
     * Package-visible panel; while it is open it takes precedence in click, key, contains and
     * tooltip handling.
     */
    final StarmapModifierPanel modifier;
    private final Rectangle[] filterButtons = {new Rectangle(), new Rectangle(), new Rectangle()};
    private final Rectangle[] selectionButtons = {new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()};
    private final Rectangle jeiButton = new Rectangle(), helpButton = new Rectangle(), popup = new Rectangle(),
            closeButton = new Rectangle(), actionButton = new Rectangle();
    private final Rectangle previous = new Rectangle(), next = new Rectangle(), resultButton = new Rectangle(),
            resultList = new Rectangle(), variantButton = new Rectangle();
    /**
     * Hit areas for the three searches, kept beside the widgets, which layout moves to the same
     * positions.
     */
    private final Rectangle[] fields = {new Rectangle(), new Rectangle(), new Rectangle()};
    /**
     * Index 0 is the input search, 1 the output search and 2 the provider search, matching the
     * placeholders set in the constructor.
     */
    private final AETextField[] searches = new AETextField[3];
    /**
     * Translated filter labels, filled by placeButtons; they stay null until layout has run, and
     * draw reads them.
     */
    private final String[] filterText = new String[3];
    StarmapChart chart;
    /**
     * resultOffset is the absolute index of the first match shown in the result list; it need not
     * be a multiple of PAGE_SIZE because scrolling moves it by one.
     */
    private boolean resultsOpen;
    /**
     * virtualWidth keeps the full screen width, while width and height hold the halved size used
     * for all placement.
     */
    private int resultOffset, virtualWidth, width, height;
    private boolean help;
    /**
     * Non-null exactly while a detail popup is shown; detailNode is set alongside it, and
     * drawPopup and click dereference detailNode without a check.
     */
    private @Nullable NBTTagCompound detail;
    private StarmapChart.Node detailNode;
    /**
     * anchorX and anchorY are the detail anchor in half-scale units; sourceOffset is the first
     * visible row of the popup's source list.
     */
    private int anchorX, anchorY, sourceOffset;
    private List<String> helpLines = ObjectLists.emptyList();
    private List<String> noticeLines = ObjectLists.emptyList();
    /**
     * Wall-clock millisecond time after which the notice is no longer drawn.
     */
    private long noticeUntil;

    /**
     * Builds the modifier panel so its edits are sent as "modifySelection" through send. Also
     * creates each search field with a placeholder, a tooltip and a limit of 128. Every field's
     * responder calls searchChanged, so each edit reruns the search callback and resets result
     * paging.
     */
    public StarmapControls(GuiStarmap screen, IntConsumer filter, Runnable jei,
            Runnable search, StarmapChart chart, BiConsumer<String, NBTTagCompound> send,
            Runnable closeEditor) {
        this.screen = screen;
        this.chart = chart;
        this.closeEditor = closeEditor;
        setFilter = filter;
        toggleJei = jei;
        setSearch = search;
        this.send = send;
        var style = GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json");
        modifier = new StarmapModifierPanel(screen, chart, style, args -> send.accept("modifySelection", args));
        for (int i = 0; i < searches.length; i++) {
            var field = new AETextField(style, font, 0, 0, FIELD_WIDTH, 12);
            // Placeholder key by index: 0 gives "input", 1 gives "output", and any other gives
            // "provider".
            field.setPlaceholder(tr(i == 0 ? "input" : i == 1 ? "output" : "provider"));
            if (i == 2) {
                field.setTooltipMessage(ObjectLists.singleton(GuiText.PatternAccessTerminalProviderSearchTooltip.text()));
            } else {
                field.setTerminalSearchTooltip(
                        i == 0 ? GuiText.PatternAccessTerminalSearchTooltipInput : GuiText.PatternAccessTerminalSearchTooltipOutput);
            }
            field.func_146203_f(128);
            field.setResponder(s -> searchChanged());
            searches[i] = field;
        }
    }

    /**
     * Prefixes every key with "gui.ae2.starmap.controls." and formats the arguments; tr("modify",
     * 3) resolves the "modify" entry with 3 filled in.
     */
    private static String tr(String key, Object... args) {
        return I18n.func_135052_a("gui.ae2.starmap.controls." + key, args);
    }

    /**
     * Converts a half-scale rectangle to screen coordinates in a new object, so stored bounds
     * cannot be moved by callers; (10, 8, 16, 16) becomes (20, 16, 32, 32).
     */
    private static Rectangle virtual(Rectangle rectangle) {
        return new Rectangle(rectangle.x * SCALE, rectangle.y * SCALE, rectangle.width * SCALE,
                rectangle.height * SCALE);
    }

    /**
     * Recomputes every rectangle when the screen size changes and returns early otherwise. Note
     * that the width is compared in full units but the height in half units.
     */
    public void layout(int screenWidth, int screenHeight) {
        if (this.virtualWidth == screenWidth && height == screenHeight / SCALE) {
            return;
        }
        virtualWidth = screenWidth;
        width = screenWidth / SCALE;
        height = screenHeight / SCALE;
        // Three 112-wide fields plus two 6-wide gaps give 348, the same width later given to the
        // result list so it lines up under the fields.
        int span = searches.length * FIELD_WIDTH + 6 * (searches.length - 1);
        int x = centeredX(span);
        for (int i = 0; i < searches.length; i++) {
            fields[i].setBounds(x, 10, FIELD_WIDTH, 12);
            searches[i].move(fields[i].x, fields[i].y);
            x += FIELD_WIDTH + 6;
        }
        // The 16-square step button sits at y 8 so its middle (16) matches the middle of the
        // 12-tall fields at y 10.
        previous.setBounds(fields[0].x - FIELD_HEIGHT - 3, 8, FIELD_HEIGHT, FIELD_HEIGHT);
        next.setBounds(fields[2].x + FIELD_WIDTH + 3, previous.y, FIELD_HEIGHT, FIELD_HEIGHT);
        resultButton.setBounds(next.x + next.width + 3, next.y,
                font.func_78256_a(tr("results")) + 10, FIELD_HEIGHT);
        // Height stays 0 here; updateResultBounds sizes the list from the current match count.
        resultList.setBounds(fields[0].x, next.y + next.height + 2, 348, 0);
        int controlsWidth = 0;
        // Each selection button is sized to its widest label. Button 0 alternates between two
        // labels, so it takes the larger one. controlsWidth adds a 3-pixel gap per button, and
        // centeredX(controlsWidth - 3) drops the trailing gap.
        for (int i = 0; i < selectionButtons.length; i++) {
            int content = switch (i) {
                case 0 -> Math.max(font.func_78256_a(
                        tr("highlight")), font.func_78256_a(tr("onlyMatches")));
                case 1 -> font.func_78256_a(tr("selectAll"));
                case 2 -> font.func_78256_a(tr("selectNone"));
                // Measured with a five-digit count so the modify label fits selection sizes up to
                // 99999 without a new layout.
                default -> font.func_78256_a(tr("modify", "99999"));
            };
            selectionButtons[i].width = content + 12;
            controlsWidth += content + 15;
        }
        x = centeredX(controlsWidth - 3);
        for (var button : selectionButtons) {
            button.setBounds(x, 28, button.width, FIELD_HEIGHT);
            x += button.width + 3;
        }
        placeButtons();
        placePopup();
    }

    public @NotNull AETextField[] getSearches() {
        return searches;
    }

    /**
     * Left edge in half units that centres a block of the given width. With virtualWidth 854 the
     * half width is 427, and a 348 span gives round(39.5) = 40.
     */
    private int centeredX(int logicalWidth) {
        return Math.round((virtualWidth / (float) SCALE - logicalWidth) / 2);
    }

    /**
     * Lays out the bottom row: filter buttons at least 39 wide, the jei button at least 31 and an
     * 18-wide help button. The loop steps 2 after each filter and the jei button adds 4 more, so
     * the gaps total 2*(3-1)+6. The help width plus its 6 gap is 24, which is BUTTON_HEIGHT + 7.
     */
    private void placeButtons() {
        int total = 0;
        for (int i = 0; i < FILTERS.length; i++) {
            filterText[i] = tr(FILTERS[i]);
            filterButtons[i].width = Math.max(39, font.func_78256_a(filterText[i]) + 12);
            total += filterButtons[i].width;
        }
        int jeiWidth = Math.max(31, font.func_78256_a(tr("jei")) + 12);
        total += 2 * (filterButtons.length - 1) + 6 + jeiWidth + BUTTON_HEIGHT + 7;
        // The row sits 8 units above the bottom of the half-height screen.
        int x = centeredX(total), y = height - 8 - BUTTON_HEIGHT;
        for (var button : filterButtons) {
            button.setBounds(x, y, button.width, BUTTON_HEIGHT);
            x += button.width + 2;
        }
        jeiButton.setBounds(x + 4, y, jeiWidth, BUTTON_HEIGHT);
        helpButton.setBounds(jeiButton.x + jeiButton.width + 6, y, BUTTON_HEIGHT + 1, BUTTON_HEIGHT);
    }

    /**
     * Halves the mouse position to match the stored rectangles, then draws everything under a
     * pushed, SCALE-scaled matrix. The finally block pops that matrix even if drawing throws. The
     * modifier is laid out every frame because its size follows width and height.
     */
    public void draw(int originalMouseX, int originalMouseY, int activeFilter, boolean jeiActive) {
        int mouseX = originalMouseX / SCALE, mouseY = originalMouseY / SCALE;
        modifier.layout(width, height);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179152_a(SCALE, SCALE, 1);
            GlStateManager.func_179097_i();
            GlStateManager.func_179140_f();
            for (var field : searches) {
                field.func_146194_f();
            }
            for (int i = 0; i < FILTERS.length; i++) {
                drawButton(filterButtons[i], filterText[i], i == activeFilter, mouseX, mouseY);
            }
            drawButton(jeiButton, tr("jei"), jeiActive, mouseX, mouseY);
            drawButton(helpButton, "?", help, mouseX, mouseY);
            // Button 0 shows "onlyMatches" and stays lit while the chart shows results only, and
            // shows "highlight" otherwise.
            drawButton(selectionButtons[0], tr(chart.resultsOnly() ? "onlyMatches" : "highlight"),
                    chart.resultsOnly(), mouseX, mouseY);
            drawButton(selectionButtons[1], tr("selectAll"), false, mouseX, mouseY);
            drawButton(selectionButtons[2], tr("selectNone"), false, mouseX, mouseY);
            var modify = selectionButtons[3];
            // Drawn directly rather than through drawButton so it can appear disabled when nothing
            // is selected; the label carries the current selection size.
            StarmapPanelPaint.button(tr("modify", chart.selectionSize()), modify.x, modify.y,
                    modify.width, modify.height, chart.selectionSize() > 0, modify.contains(mouseX, mouseY));
            // The step and result buttons exist only while there are matches; during a search
            // without matches a status line shows loading or no match.
            if (chart.hasMatches()) {
                drawButton(previous, "<", false, mouseX, mouseY);
                drawButton(next, ">", false, mouseX, mouseY);
                drawButton(resultButton, tr("results"), resultsOpen, mouseX, mouseY);
            } else if (chart.searching()) {
                var status = tr(chart.searchReady() ? "noMatch" : "loadingSearch");
                font.func_175063_a(status, (width - font.func_78256_a(status)) / (float) SCALE,
                        48.0F, MUTED);
            }
            // Overlays go in a fixed order, each after beginGuiLayer: popup, then result list,
            // then modifier panel, so later ones cover earlier ones.
            if (detail != null || help) {
                GuiStarmap.beginGuiLayer();
                drawPopup(mouseX, mouseY);
            }
            if (resultsOpen && chart.hasMatches()) {
                GuiStarmap.beginGuiLayer();
                drawResults(mouseX, mouseY);
            }
            if (modifier.isOpen()) {
                GuiStarmap.beginGuiLayer();
                modifier.draw(mouseX, mouseY);
            }
            if (System.currentTimeMillis() < noticeUntil) {
                drawNotice();
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Drawn as enabled; it is highlighted when active or when the mouse is over it.
     */
    private void drawButton(Rectangle rect, String text, boolean active, int mouseX, int mouseY) {
        StarmapPanelPaint.button(text, rect.x, rect.y, rect.width, rect.height, true,
                active || rect.contains(mouseX, mouseY));
    }

    /**
     * The box is the widest line plus 14, and line count times (font height + 2) plus 10 tall,
     * centred horizontally 4 units above the bottom row. The local height shadows the field.
     */
    private void drawNotice() {
        int textWidth = 0;
        for (String line : noticeLines) {
            textWidth = Math.max(textWidth, font.func_78256_a(line));
        }
        int noticeWidth = textWidth + 14;
        int height = noticeLines.size() * (font.field_78288_b + 2) + 10;
        var rect = new Rectangle((width - noticeWidth) / 2, jeiButton.y - height - 4,
                noticeWidth, height);
        StarmapChromeSkin.panel(rect);
        int y = rect.y + 5;
        for (String line : noticeLines) {
            font.func_175063_a(line, rect.x + 7, y, TEXT);
            y += font.field_78288_b + 2;
        }
    }

    /**
     * Wraps to width - 36 clamped into 60..360 and shows for 3500 ms plus 650 per line, with the
     * extra capped at 6500. Two lines stay 4800 ms; ten or more stay 10000 ms.
     */
    public void notice(String message) {
        noticeLines = font.func_78271_c(message, Math.clamp(width - 36, 60, 360));
        noticeUntil = System.currentTimeMillis() + 3500 + Math.min(6500L, noticeLines.size() * 650L);
    }

    /**
     * Opening a detail closes the result list and help, resets source scrolling and stores the
     * anchor in half units before placing the popup.
     */
    public void detail(NBTTagCompound event, StarmapChart.Node node, int screenX, int screenY) {
        resultsOpen = help = false;
        detail = event;
        detailNode = node;
        sourceOffset = 0;
        anchorX = screenX / SCALE;
        anchorY = screenY / SCALE;
        placePopup();
    }

    /**
     * Called with the node's current screen position; does nothing when no detail is open. The
     * popup is re-placed only when the halved anchor changes, so a node moving from x 100 to 101
     * keeps anchor 50 and the popup stays put.
     */
    public void anchorDetail(StarmapChart.Node node) {
        if (detail == null) return;
        detailNode = node;
        int screenX = (int) node.screenX(), screenY = (int) node.screenY();
        if (anchorX != screenX / SCALE || anchorY != screenY / SCALE) {
            anchorX = screenX / SCALE;
            anchorY = screenY / SCALE;
            placePopup();
        }
    }

    public void closeDetail() {
        detail = null;
        detailNode = null;
    }

    /**
     * Closes one layer per call, innermost first: modifier panel, result list, then help or
     * detail. Returns false only when none of these was open.
     */
    public boolean closePopup() {
        if (modifier.isOpen()) {
            modifier.close();
            return true;
        }
        if (resultsOpen) {
            resultsOpen = false;
            return true;
        }
        if (help || detail != null) {
            help = false;
            closeDetail();
            return true;
        }
        return false;
    }

    /**
     * A material event shows its stock count and has no action button.
     */
    private boolean material() {
        return detail != null && detail.func_74767_n("material");
    }

    /**
     * A draft event shows "saved" with a remove action instead of a source list.
     */
    private boolean draft() {
        return detail != null && detail.func_74767_n("draft");
    }

    /**
     * Throws if no detail is open; returns the event's compound entries under "sources".
     */
    private NBTTagList sources() {
        return Objects.requireNonNull(detail).func_150295_c("sources", Constants.NBT.TAG_COMPOUND);
    }

    /**
     * Help popup: at most 326 wide, with wrapped instructions making it 28 + lines*(font height +
     * 4) tall, centred above the help button. Detail popup: at most 207 wide, with no source rows
     * for material or draft. It is 46 + rows*13 tall plus 20 for the action button unless
     * material, so 10 sources show 7 rows and give 46+91+20 = 157.
     */
    private void placePopup() {
        int height;
        if (help) {
            int popupWidth = Math.min(width - 18, 326);
            var lines = new ObjectArrayList<String>();
            for (var key : INSTRUCTIONS) {
                lines.addAll(font.func_78271_c(tr("help." + key), popupWidth - 16));
            }
            helpLines = lines;
            height = 28 + lines.size() * (font.field_78288_b + 4);
            popup.setBounds(centeredX(popupWidth), helpButton.y - height - 4, popupWidth, height);
        } else {
            // With neither popup open the rectangles keep their last bounds.
            if (detail == null) {
                return;
            }
            int popupWidth = Math.min(width - 16, 207);
            int sourceCount = material() || draft() ? 0 : sources().func_74745_c();
            int visibleSources = Math.min(MAX_SOURCES, sourceCount);
            height = 46 + visibleSources * SOURCE_HEIGHT + (material() ? 0 : 20);
            // The detail popup opens 17 units right of the anchor, or flips to the left when it
            // would pass within 6 units of the right edge.
            int popupX = anchorX + 17;
            if (popupX + popupWidth > width - 6) {
                popupX = anchorX - popupWidth - 17;
            }
            // The top limit of 28 is applied last, so it wins when the popup is too tall to fit
            // above the bottom row.
            int popupY = Math.max(28,
                    Math.min(anchorY - 8, helpButton.y - height - 5));
            // A final clamp keeps a 6-unit margin on both sides, even after the flip.
            popupX = Math.max(6, Math.min(popupX, width - popupWidth - 6));
            popup.setBounds(popupX, popupY, popupWidth, height);
        }
        // Variant and close buttons sit at the top right; the action button spans the bottom
        // inside an 8-unit margin.
        variantButton.setBounds(popup.x + popup.width - 90, popup.y + 4, 68, SOURCE_HEIGHT);
        closeButton.setBounds(popup.x + popup.width - 18, popup.y + 4, 14, SOURCE_HEIGHT - 1);
        actionButton.setBounds(popup.x + 8, popup.y + popup.height - BUTTON_HEIGHT - 6, popup.width - 16, BUTTON_HEIGHT);
    }

    private void drawPopup(int mouseX, int mouseY) {
        StarmapChromeSkin.panel(popup);
        // The title is trimmed to leave 29 units for the close button, or 101 when the variant
        // button is also shown.
        boolean hasVariantButton = !help && detailNode.canSwitchVariant();
        String title = help ? tr("help") : detailNode.item().getDisplayName().func_150254_d();
        if (hasVariantButton) {
            drawButton(variantButton, tr("variant", detailNode.variantCount()), false, mouseX,
                    mouseY);
        }
        font.func_175063_a(font.func_78269_a(title, popup.width - (hasVariantButton ? 101 : 29)), popup.x + 7,
                popup.y + 7, TEXT);
        drawButton(closeButton, "\u00d7", false, mouseX, mouseY);
        int y = popup.y + 23, x = popup.x + 8;
        if (help) {
            for (var line : helpLines) {
                font.func_175063_a(line, x, y, MUTED);
                y += font.field_78288_b + 4;
            }
        } else if (detail != null && material()) {
            font.func_175063_a(tr("stock", detail.func_74763_f("stock")), x, y, GOLD);
        } else {
            var list = sources();
            // shown is the exclusive end of the visible rows; with 10 sources and sourceOffset 3
            // it is 10 and the status reads "4–10/10".
            int shown = Math.min(sourceOffset + MAX_SOURCES, list.func_74745_c());
            String status = draft() ? tr("saved") : tr("providers");
            if (!draft() && list.func_74745_c() > MAX_SOURCES) {
                status += "  " + (sourceOffset + 1) + "\u2013" + shown + "/" + list.func_74745_c();
            }
            font.func_175063_a(status, x, y, MUTED);
            y += SOURCE_HEIGHT;
            for (int index = sourceOffset; index < shown; index++) {
                var source = list.func_150305_b(index);
                // The count is right-aligned, and the name is trimmed to fit the space left of it
                // with a 5-unit gap; read-only rows show the count in gold.
                String count = "\u00d7" + source.func_74762_e("count");
                boolean readOnly = source.func_74767_n("readonly");
                if (readOnly) {
                    count += " " + tr("readOnly");
                }
                int rightX = popup.x + popup.width - 8;
                font.func_175063_a(count, rightX - font.func_78256_a(count), y,
                        readOnly ? GOLD : MUTED);
                font.func_175063_a(font.func_78269_a(source.func_74779_i("name"), rightX - x - font.func_78256_a(count) - 5),
                        x, y, TEXT);
                y += SOURCE_HEIGHT;
            }
            drawButton(actionButton, tr(draft() ? "remove" : "extract"), false, mouseX, mouseY);
        }
    }

    /**
     * Clamps resultOffset into [0, max(0, count - PAGE_SIZE)] and sizes the list as 8 + rows*24,
     * plus 17 for the pager when matches exceed a page. With 20 matches the offset is at most 13
     * and the height is 193. The list closes when no matches remain.
     */
    private void updateResultBounds() {
        int count = chart.matchCount();
        resultOffset = Math.clamp(resultOffset, 0, Math.max(0, count - PAGE_SIZE));
        resultList.height = 8 + Math.min(count, PAGE_SIZE) * RESULT_HEIGHT + (count > PAGE_SIZE ? 17 : 0);
        if (count == 0) resultsOpen = false;
    }

    /**
     * Rows start 4 units below the list top; floorDiv makes points above that negative. The pager
     * strip gives row 7 or more, so both cases return -1. Otherwise the absolute match index is
     * returned.
     */
    private int resultAt(int mouseX, int mouseY) {
        if (!resultsOpen || !resultList.contains(mouseX, mouseY)) return -1;
        int row = Math.floorDiv(mouseY - resultList.y - 4, RESULT_HEIGHT);
        return row >= 0 && row < Math.min(PAGE_SIZE, chart.matchCount()) ? resultOffset + row : -1;
    }

    /**
     * Pager buttons sit just below the last row, at the list's left and right edges.
     */
    private Rectangle resultPageButton(boolean forward) {
        return new Rectangle(forward ? resultList.x + resultList.width - 23 : resultList.x + 5,
                resultList.y + 4 + PAGE_SIZE * RESULT_HEIGHT, 18, 17);
    }

    /**
     * Each row draws the item icon, a draft/live label on the right, the title with formatted
     * amount, and an ingredients line. The title turns gold when the row is hovered or holds the
     * current match.
     */
    private void drawResults(int mouseX, int mouseY) {
        StarmapChromeSkin.panel(resultList);
        int left = resultList.x + 5;
        for (int row = 0; row < Math.min(chart.matchCount(), PAGE_SIZE); row++) {
            int index = resultOffset + row;
            var node = chart.matchAt(index);
            int y = resultList.y + 4 + row * RESULT_HEIGHT;
            AEKeyRendering.drawInGui(Minecraft.func_71410_x(), left, y + 3, node.item());
            String location = tr(node.draft() ? "draft" : "live");
            int rightX = resultList.x + resultList.width - 6, labelX = rightX - font.func_78256_a(location);
            font.func_175063_a(location, labelX, y + 1, MUTED);
            String title = node.item().getDisplayName().func_150260_c() + " \u00d7" + node.item().formatAmount(node.amount(), AmountFormat.SLOT);
            boolean selected = resultAt(mouseX, mouseY) == index || chart.isCurrentMatch(node);
            font.func_175063_a(font.func_78269_a(title, labelX - left - 24), left + 20, y + 1,
                    selected ? GOLD : TEXT);
            font.func_175063_a(font.func_78269_a(tr("resultInputs", node.ingredients()), rightX - left - 20),
                    left + 20, y + 12, MUTED);
        }
        if (chart.matchCount() > PAGE_SIZE) {
            var previousButton = resultPageButton(false);
            var nextButton = resultPageButton(true);
            drawButton(previousButton, "<", false, mouseX, mouseY);
            drawButton(nextButton, ">", false, mouseX, mouseY);
            var pageText = (resultOffset + 1) + "\u2013" + (resultOffset + PAGE_SIZE) + " / " + chart.matchCount();
            font.func_175063_a(pageText, (int) resultList.getCenterX() - font.func_78256_a(pageText) / 2f,
                    previousButton.y + 4, MUTED);
        }
    }

    /**
     * Handles clicks on the search navigation controls and returns true when one of them takes the
     * click, including non-left clicks. Bounds are refreshed first so hit tests use a clamped
     * offset and height. Nothing is taken while the modifier is open or there are no matches.
     */
    boolean clickMatch(int virtualMouseX, int virtualMouseY, int mouseButton) {
        int mouseX = virtualMouseX / SCALE, mouseY = virtualMouseY / SCALE;
        updateResultBounds();
        if (modifier.isOpen() || !chart.hasMatches()) {
            return false;
        }
        if (resultButton.contains(mouseX, mouseY)) {
            if (mouseButton == 0) {
                resultsOpen = !resultsOpen;
                // Opening the list jumps to the page holding the current match: index 15 gives
                // 15/7*7 = 14. The max guards against a negative index.
                resultOffset = Math.max(0, chart.currentMatchIndex() / PAGE_SIZE * PAGE_SIZE);
                updateResultBounds();
                closeDetail();
                help = false;
            }
            return true;
        }
        if (previous.contains(mouseX, mouseY) || next.contains(mouseX, mouseY)) {
            if (mouseButton == 0) {
                chart.stepMatch(previous.contains(mouseX, mouseY) ? -1 : 1);
                if (resultsOpen) {
                    resultOffset = Math.max(0, chart.currentMatchIndex() / PAGE_SIZE * PAGE_SIZE);
                    updateResultBounds();
                }
            }
            return true;
        }
        // A row click jumps to that match and closes the list. Otherwise the pager moves the
        // offset a full page and updateResultBounds clamps it.
        if (resultsOpen && resultList.contains(mouseX, mouseY)) {
            if (mouseButton != 0) return true;
            int row = resultAt(mouseX, mouseY);
            if (row >= 0) {
                chart.jumpToMatch(row);
                resultsOpen = false;
            } else if (chart.matchCount() > PAGE_SIZE) {
                if (resultPageButton(false).contains(mouseX, mouseY)) {
                    resultOffset -= PAGE_SIZE;
                }
                if (resultPageButton(true).contains(mouseX, mouseY)) {
                    resultOffset += PAGE_SIZE;
                }
                updateResultBounds();
            }
            return true;
        }
        // Clicks elsewhere close the list, except on the first two search fields, and still return
        // false so other handlers can take them.
        if (!fields[0].contains(mouseX, mouseY) && !fields[1].contains(mouseX, mouseY)) {
            resultsOpen = false;
        }
        return false;
    }

    /**
     * Checks in priority order: modifier panel, selection buttons, jei toggle, search fields,
     * popup, help button, filter buttons. A click outside an open modifier blurs it and falls
     * through. Hitting any control returns true even when that mouse button does nothing there.
     */
    public boolean click(int originalMouseX, int originalMouseY, int mouseButton) {
        int mouseX = originalMouseX / SCALE, mouseY = originalMouseY / SCALE;
        if (modifier.isOpen()) {
            if (modifier.bounds().contains(mouseX, mouseY)) {
                modifier.click(mouseX, mouseY, mouseButton);
                return true;
            }
            modifier.blur();
        }
        for (int i = 0; i < selectionButtons.length; i++) {
            if (selectionButtons[i].contains(mouseX, mouseY)) {
                if (mouseButton == 0) {
                    blurSearch();
                    switch (i) {
                        case 0 -> {
                            closeDetail();
                            chart.toggleSearchMode();
                        }
                        case 1 -> chart.selectVisible();
                        case 2 -> {
                            chart.clearSelection();
                            modifier.close();
                        }
                        // The modify button acts only with a non-empty selection. It closes the
                        // editor, detail, result list and help first, so the panel is the only
                        // overlay open.
                        case 3 -> {
                            if (chart.selectionSize() > 0) {
                                closeEditor.run();
                                closeDetail();
                                resultsOpen = help = false;
                                modifier.open();
                                modifier.layout(width, height);
                            }
                        }
                    }
                }
                return true;
            }
        }
        if (jeiButton.contains(mouseX, mouseY)) {
            if (mouseButton == 0) {
                toggleJei.run();
            }
            return true;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].contains(mouseX, mouseY)) {
                blurSearch();
                var field = searches[i];
                // The clicked field is focused and the search prefetched for any button; a right
                // click then clears it and reruns the search, and a left click places the cursor.
                field.func_146195_b(true);
                screen.prefetchSearch();
                if (mouseButton == 1) {
                    field.func_146180_a("");
                    searchChanged();
                } else if (mouseButton == 0) {
                    field.func_146192_a(mouseX, mouseY, mouseButton);
                }
                return true;
            }
        }
        // Any click that reached here unfocuses the searches, whether or not something else takes
        // it.
        blurSearch();
        if ((detail != null || help) && popup.contains(mouseX, mouseY)) {
            // Either the left or the right button opens the variant chooser, given the button's
            // bounds in screen coordinates.
            if (!help && detailNode.canSwitchVariant() && variantButton.contains(mouseX, mouseY)) {
                if (mouseButton == 0 || mouseButton == 1) {
                    screen.choosePattern(detailNode, virtual(variantButton), false);
                }
            } else if (mouseButton == 0 && closeButton.contains(mouseX, mouseY)) {
                closePopup();
            } else if (mouseButton == 0 && detail != null && !material() &&
                    actionButton.contains(mouseX, mouseY)) {
                // The request carries a copy of the event's definition and its draft flag, sent as
                // "remove" for drafts and "extract" otherwise; the detail closes afterwards.
                NBTTagCompound args = new NBTTagCompound();
                args.func_74782_a("definition",
                        detail.func_74775_l("definition").func_74737_b());
                args.func_74757_a("draft", draft());
                send.accept(draft() ? "remove" : "extract", args);
                closeDetail();
            }
            return true;
        }
        // Showing help closes any detail first, since the popup shows one or the other.
        if (helpButton.contains(mouseX, mouseY)) {
            if (mouseButton == 0) {
                closeDetail();
                help = !help;
                placePopup();
            }
            return true;
        }
        for (int i = 0; i < filterButtons.length; i++) {
            if (filterButtons[i].contains(mouseX, mouseY)) {
                if (mouseButton == 0) {
                    setFilter.accept(i);
                }
                return true;
            }
        }
        return false;
    }

    String searchText(int index) {
        return searches[index].func_146179_b();
    }

    /**
     * Reruns the search callback and returns the result list to its first page.
     */
    private void searchChanged() {
        setSearch.run();
        resultOffset = 0;
        updateResultBounds();
    }

    /**
     * Keys go to the modifier first, then Escape closes an open result list, then the first
     * focused search takes the key. Escape and Enter blur it, and Tab moves focus. Returns false
     * when no search is focused.
     */
    public boolean key(char typed, int keyCode) {
        if (modifier.key(typed, keyCode)) return true;
        if (keyCode == Keyboard.KEY_ESCAPE && resultsOpen) {
            resultsOpen = false;
            return true;
        }
        for (int index = 0; index < searches.length; index++) {
            var field = searches[index];
            if (!field.func_146206_l()) continue;
            if (keyCode == Keyboard.KEY_ESCAPE || keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
                blurSearch();
            } else if (keyCode == Keyboard.KEY_TAB) {
                field.func_146195_b(false);
                screen.prefetchSearch();
                int direction = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT) ? -1 : 1;
                // floorMod wraps in both directions, so Shift-Tab from field 0 focuses field 2.
                searches[Math.floorMod(index + direction, searches.length)].func_146195_b(true);
            } else {
                field.func_146201_a(typed, keyCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Over the open result list, each wheel event scrolls one row against the sign of delta. Over
     * the popup it scrolls the source list, clamped so the last page stays full: 10 sources allow
     * offsets 0..3. The help popup takes the scroll without moving.
     */
    public boolean scroll(int virtualMouseX, int virtualMouseY, int delta) {
        int mouseX = virtualMouseX / SCALE, mouseY = virtualMouseY / SCALE;
        if (resultsOpen && resultList.contains(mouseX, mouseY)) {
            resultOffset -= Integer.signum(delta);
            updateResultBounds();
            return true;
        }
        if ((detail == null && !help) || !popup.contains(mouseX, mouseY)) {
            return false;
        }
        if (!help && !material() && !draft()) {
            int count = sources().func_74745_c();
            int lastOffset = Math.max(0, count - MAX_SOURCES);
            sourceOffset = Math.clamp(sourceOffset - Integer.signum(delta), 0, lastOffset);
        }
        return true;
    }

    /**
     * Result bounds are refreshed every tick so the list follows match counts that change without
     * a click; the modifier ticks only while typing.
     */
    public void tick() {
        updateResultBounds();
        for (var field : searches) {
            field.func_146178_a();
        }
        if (modifier.typing()) {
            modifier.tick();
        }
    }

    /**
     * True while the modifier or any of the three search fields has keyboard focus.
     */
    public boolean isTyping() {
        return modifier.typing() || searches[0].func_146206_l() || searches[1].func_146206_l() ||
                searches[2].func_146206_l();
    }

    public void blurSearch() {
        for (var field : searches) {
            if (field.func_146206_l()) {
                field.func_146195_b(false);
            }
        }
    }

    /**
     * Screen-coordinate bounds of the jei toggle, as a fresh rectangle.
     */
    public Rectangle jeiToggleBounds() {
        return virtual(jeiButton);
    }

    public boolean jeiToggleAt(int virtualMouseX, int virtualMouseY) {
        return jeiButton.contains(virtualMouseX / SCALE, virtualMouseY / SCALE);
    }

    /**
     * Reports whether a screen point lies on any control shown now, using the same visibility
     * conditions as click, clickMatch and draw.
     */
    public boolean contains(int virtualMouseX, int virtualMouseY) {
        int mouseX = virtualMouseX / SCALE, mouseY = virtualMouseY / SCALE;
        if (modifier.isOpen() && modifier.bounds().contains(mouseX, mouseY)) return true;
        for (var button : selectionButtons) {
            if (button.contains(mouseX, mouseY)) return true;
        }
        if (resultsOpen && resultList.contains(mouseX, mouseY)) return true;
        if ((detail != null || help) && popup.contains(mouseX, mouseY) ||
                jeiButton.contains(mouseX, mouseY) || helpButton.contains(mouseX, mouseY)) {
            return true;
        }
        if (chart.hasMatches() && (previous.contains(mouseX, mouseY) || next.contains(mouseX, mouseY) ||
                resultButton.contains(mouseX, mouseY))) return true;
        for (var rect : fields) {
            if (rect.contains(mouseX, mouseY)) return true;
        }
        for (var button : filterButtons) {
            if (button.contains(mouseX, mouseY)) return true;
        }
        return false;
    }

    /**
     * Screen-coordinate rectangles of every control visible now, in a new list each call.
     */
    public List<Rectangle> exclusionAreas() {
        var rects = new ObjectArrayList<Rectangle>();
        for (var button : selectionButtons) rects.add(virtual(button));
        if (modifier.isOpen()) rects.add(virtual(modifier.bounds()));
        if (chart.hasMatches()) {
            rects.add(virtual(previous));
            rects.add(virtual(next));
            rects.add(virtual(resultButton));
            if (resultsOpen) rects.add(virtual(resultList));
        }
        for (var rect : fields) {
            rects.add(virtual(rect));
        }
        for (var button : filterButtons) {
            rects.add(virtual(button));
        }
        rects.add(virtual(jeiButton));
        rects.add(virtual(helpButton));
        if (detail != null || help) rects.add(virtual(popup));
        return rects;
    }

    /**
     * Checks, in order: modifier, select-all button (wording follows whether a search runs), jei,
     * help, result rows and step buttons, search fields, variant button, then source names. Result
     * rows wrap outputs and inputs to half the half-width.
     */
    public List<String> tooltip(int virtualMouseX, int virtualMouseY) {
        int mouseX = virtualMouseX / SCALE, mouseY = virtualMouseY / SCALE;
        if (modifier.isOpen() && modifier.bounds().contains(mouseX, mouseY)) {
            return modifier.tooltip(mouseX, mouseY);
        }
        if (selectionButtons[1].contains(mouseX, mouseY)) {
            return ObjectLists.singleton(tr(chart.searching() ? "allMatches" : "allVisible"));
        }
        if (jeiButton.contains(mouseX, mouseY)) {
            return ObjectLists.singleton(tr("jei.tip"));
        }
        if (helpButton.contains(mouseX, mouseY)) {
            return ObjectLists.singleton(tr("help"));
        }
        if (chart.hasMatches()) {
            int result = resultAt(mouseX, mouseY);
            if (result >= 0) {
                var node = chart.matchAt(result);
                var lines = new ObjectArrayList<String>();
                lines.addAll(font.func_78271_c(tr("resultOutputs", node.products()), width / 2));
                lines.addAll(font.func_78271_c(tr("resultInputs", node.ingredients()), width / 2));
                return lines;
            }
            if (previous.contains(mouseX, mouseY)) {
                return ObjectLists.singleton(tr("previous"));
            }
            if (next.contains(mouseX, mouseY)) {
                return ObjectLists.singleton(tr("next"));
            }
        }
        for (var field : searches) {
            if (field.isMouseOver(mouseX, mouseY)) {
                return CollectionLoops.mapImmutable(field.getTooltipMessage(), ITextComponent::func_150254_d);
            }
        }
        if (detail != null && detailNode.canSwitchVariant() &&
                variantButton.contains(mouseX, mouseY)) {
            return ObjectLists.singleton(tr("chooseVariant"));
        }
        if (detail == null || draft() || material() || !popup.contains(mouseX, mouseY)) {
            return ObjectLists.emptyList();
        }
        // Source rows begin below the title area (23) and status row (13); with popup.y 50 and
        // mouseY 90, rowOffset is 4 and the row is sourceOffset + 0.
        int rowOffset = mouseY - popup.y - 23 - SOURCE_HEIGHT;
        int row = sourceOffset + Math.floorDiv(rowOffset, SOURCE_HEIGHT);
        if (rowOffset < 0 || row >= Math.min(sourceOffset + MAX_SOURCES, sources().func_74745_c())) {
            return ObjectLists.emptyList();
        }
        return ObjectLists.singleton(sources().func_150305_b(row).func_74779_i("name"));
    }
}
