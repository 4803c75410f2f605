/*
 * Draws and drives a paged provider chooser that sits over another screen, which forwards its
 * input, ticks, viewport and server replies here. open resets the state and asks for page 0; the
 * server answers through receivePage, and readDirectory replaces the shown providers, page, page
 * count and revision. A press on a row sends an upload, or a bind and upload, stamped with that
 * revision. Pager buttons, the wheel and every search edit only request pages, and the shown page
 * changes only when a reply arrives.
 */
package ae2.client.gui.me.patternaccess;

import ae2.client.Point;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Tooltip;
import ae2.client.gui.style.BackgroundGenerator;
import ae2.client.gui.style.GuiStyleManager;
import ae2.client.gui.widgets.AETextField;
import ae2.container.me.patternencode.ContainerProviderSelection;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Keyboard;

/**
 * The provider chooser over a pattern-encoding screen: a search field, a page of the providers the
 * server offers, and a pager. A left press on a provider uploads the pattern to it; with Shift it
 * also binds the pattern's recipe type to that provider, so later uploads of that type go there.
 * The server sends the pages; every action names the directory revision it was made on.
 */
public class ProviderSelectionOverlay<T extends ContainerProviderSelection> {
    private static final int WIDTH = 180;
    private static final int PADDING = 4;
    private static final int TITLE_HEIGHT = 12;
    private static final int SEARCH_HEIGHT = 12;
    private static final int ROW_HEIGHT = 12;
    private static final int ROWS = 8;
    private static final int PAGER_HEIGHT = 12;
    /**
     * 4 + 12 + 12 + 2 + 8 * 12 + 12 + 4 = 142 px; the 2 is the gap between the search field and
     * the first row.
     */
    private static final int HEIGHT = PADDING + TITLE_HEIGHT + SEARCH_HEIGHT + 2 + ROWS * ROW_HEIGHT + PAGER_HEIGHT
            + PADDING;
    private static final int TEXT_COLOR = 0x404040;
    private static final int BOUND_COLOR = 0x206020;
    /**
     * ARGB with alpha 0x40, so the hover band is a faint white over the row.
     */
    private static final int HOVER_COLOR = 0x40ffffff;

    private final T container;
    private final AETextField search;
    private final Rectangle bounds = new Rectangle(0, 0, WIDTH, HEIGHT);
    private final List<Provider> providers = new ObjectArrayList<>();
    private boolean visible;
    private String mappingText = "";
    private boolean processing;
    /**
     * The revision of the last directory read; -1 until one arrives, and sent with every upload.
     */
    private long revision = -1L;
    private int page;
    /**
     * Kept at least 1 so the pager reads 1/1 and turn always has a valid clamp range.
     */
    private int pages = 1;
    /**
     * Row under the mouse, recomputed on every draw; -1 for none.
     */
    private int hoveredRow = -1;

    /** One offered provider: its pin key, name, position and the recipe types bound to it. */
    private record Provider(long pin, String name, String location, List<String> types) {
    }

    public ProviderSelectionOverlay(AEBaseGui<T> screen) {
        this.container = screen.getContainer();
        this.search = new AETextField(GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json"),
                Minecraft.func_71410_x().field_71466_p, 0, 0, WIDTH - 2 * PADDING, SEARCH_HEIGHT);
        // Every change to the search text restarts at page 0, since the old page index need not
        // exist under the new filter.
        this.search.setResponder(text -> requestPage(0));
    }

    /** Shows the chooser for a pattern of the given recipe type (empty for crafting) and asks for its first page. */
    public void open(String query, String mappingText, boolean processing) {
        this.visible = true;
        this.mappingText = mappingText;
        this.processing = processing;
        // Old entries are dropped at once, so a previous chooser's providers cannot be pressed
        // while the first page is on its way.
        this.providers.clear();
        this.page = 0;
        this.pages = 1;
        this.search.func_146180_a(query);
        requestPage(0);
    }

    public void close() {
        // The guard makes repeated closes tell the container only once.
        if (this.visible) {
            this.visible = false;
            this.search.func_146195_b(false);
            this.container.closeProviderSelection();
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Rectangle getBounds() {
        // A copy, so callers cannot move the chooser by changing the returned rectangle.
        return new Rectangle(this.bounds);
    }

    /** Centres the chooser in a viewport of the given size (the scale only matters to the caller). */
    public void setViewport(int width, int height, double scale) {
        // Centred, but never at a negative position: a 160 px wide viewport gives (160 - 180) / 2
        // = -10, clamped to 0.
        this.bounds.setLocation(Math.max(0, (width - WIDTH) / 2), Math.max(0, (height - HEIGHT) / 2));
        // The search field is placed absolutely, so it must follow the new bounds.
        updateBeforeRender();
    }

    private void requestPage(int index) {
        // Page requests carry the container's directory revision, while presses carry the one from
        // the last directory read.
        this.container.requestProviderDirectoryPage(this.container.getProviderDirectoryRevision(),
                this.search.func_146179_b(), index, null);
    }

    public void tick() {
        this.search.tickKeyRepeat();
    }

    /** A page the server sent, handed on by the screen that shows this chooser. */
    public void receivePage(NBTTagCompound received) {
        switch (received.func_74779_i("kind")) {
            case "directory" -> readDirectory(received);
            // A close from the server only hides the chooser; it does not call close, so nothing
            // is sent back.
            case "close" -> this.visible = false;
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    private void readDirectory(NBTTagCompound directory) {
        this.revision = directory.func_74763_f("revision");
        this.page = directory.func_74762_e("page");
        // A page count of 0 or less from the server still yields one page.
        this.pages = Math.max(1, directory.func_74762_e("pages"));
        // The received page replaces the list whole; at most ROWS of its entries are drawn or
        // pressable.
        this.providers.clear();
        var entries = directory.func_150295_c("entries", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < entries.func_74745_c(); i++) {
            var entry = entries.func_150305_b(i);
            this.providers.add(new Provider(entry.func_74763_f("pin"), entry.func_74779_i("name"),
                    entry.func_74779_i("location"), strings(entry.func_150295_c("types", Constants.NBT.TAG_STRING))));
        }
    }

    private static List<String> strings(NBTTagList list) {
        List<String> result = new ObjectArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            result.add(list.func_150307_f(i));
        }
        return result;
    }

    private int listTop() {
        return this.bounds.y + PADDING + TITLE_HEIGHT + SEARCH_HEIGHT + 2;
    }

    private int rowAt(int x, int y) {
        if (!this.visible || x < this.bounds.x || x >= this.bounds.x + WIDTH) {
            return -1;
        }
        // floorDiv keeps points just above the list out: 5 px above gives floorDiv(-5, 12) = -1,
        // where plain division would give row 0.
        int row = Math.floorDiv(y - listTop(), ROW_HEIGHT);
        // Only rows that hold a provider count, so a short last page has no pressable empty rows.
        return row >= 0 && row < Math.min(ROWS, this.providers.size()) ? row : -1;
    }

    private Rectangle previousButton() {
        // Both pager buttons sit just below the last row, 12 px square, at the left and right
        // padding.
        return new Rectangle(this.bounds.x + PADDING, listTop() + ROWS * ROW_HEIGHT, 12, PAGER_HEIGHT);
    }

    private Rectangle nextButton() {
        return new Rectangle(this.bounds.x + WIDTH - PADDING - 12, listTop() + ROWS * ROW_HEIGHT, 12, PAGER_HEIGHT);
    }

    /** Keeps the search field at the top of the chooser. */
    public void updateBeforeRender() {
        this.search.move(this.bounds.x + PADDING, this.bounds.y + PADDING + TITLE_HEIGHT);
    }

    public void drawAbsoluteLayer(Rectangle screenBounds, Point mouse) {
        if (!this.visible) {
            return;
        }
        this.hoveredRow = rowAt(mouse.x(), mouse.y());
        var font = Minecraft.func_71410_x().field_71466_p;
        BackgroundGenerator.draw(WIDTH, HEIGHT, this.bounds.x, this.bounds.y);
        font.func_78276_b(I18n.func_135052_a("gui.ae2.ChooseProvider"), this.bounds.x + PADDING,
                this.bounds.y + PADDING, TEXT_COLOR);
        this.search.func_146194_f();
        for (int row = 0; row < Math.min(ROWS, this.providers.size()); row++) {
            var provider = this.providers.get(row);
            int y = listTop() + row * ROW_HEIGHT;
            if (row == this.hoveredRow) {
                Gui.func_73734_a(this.bounds.x + 2, y, this.bounds.x + WIDTH - 2, y + ROW_HEIGHT, HOVER_COLOR);
            }
            // A provider whose bound types include the current pattern's type is drawn green.
            boolean bound = provider.types().contains(this.mappingText);
            // Names are cut to the 172 px inside the padding.
            font.func_78276_b(font.func_78269_a(provider.name(), WIDTH - 2 * PADDING), this.bounds.x + PADDING,
                    y + 2, bound ? BOUND_COLOR : TEXT_COLOR);
        }
        int pagerY = listTop() + ROWS * ROW_HEIGHT + 2;
        font.func_78276_b("<", previousButton().x + 3, pagerY, TEXT_COLOR);
        font.func_78276_b(">", nextButton().x + 3, pagerY, TEXT_COLOR);
        String pageText = (this.page + 1) + "/" + this.pages;
        font.func_78276_b(pageText, this.bounds.x + (WIDTH - font.func_78256_a(pageText)) / 2, pagerY, TEXT_COLOR);
    }

    /** A press inside the chooser is its own; one outside returns false so the owner can close it. */
    public boolean onMouseDown(Point mouse, int button) {
        if (!this.visible || !this.bounds.contains(mouse.x(), mouse.y())) {
            return false;
        }
        // The search field sees every press first, which is how it gains or loses focus.
        this.search.func_146192_a(mouse.x(), mouse.y(), button);
        int row = rowAt(mouse.x(), mouse.y());
        if (row >= 0 && button == 0) {
            long pin = this.providers.get(row).pin();
            // Shift binds only for a processing pattern with a known recipe type; any other left
            // press is a plain upload.
            if (GuiScreen.func_146272_n() && this.processing && !this.mappingText.isEmpty()) {
                this.container.bindAndUploadProcessingPatternToProvider(this.revision, pin, this.mappingText);
            } else {
                this.container.uploadProcessingPatternToProvider(this.revision, pin);
            }
        } else if (previousButton().contains(mouse.x(), mouse.y())) {
            turn(-1);
        } else if (nextButton().contains(mouse.x(), mouse.y())) {
            turn(1);
        }
        // Any press inside the bounds is consumed, even one on empty space.
        return true;
    }

    private void turn(int direction) {
        // On page 0 of 3, turning -1 clamps to 0 and sends nothing; the page itself only changes
        // when the server's reply is read.
        int next = Math.clamp(this.page + direction, 0, this.pages - 1);
        if (next != this.page) {
            requestPage(next);
        }
    }

    /** The wheel turns the pages: up for the previous one. */
    public void onMouseWheel(Point mouse, int direction) {
        if (this.visible && direction != 0) {
            // Positive wheel values move back a page and negative ones forward; the mouse position
            // is not used, so the wheel turns pages anywhere while the chooser is visible.
            turn(-Integer.signum(direction));
        }
    }

    /** Nothing in the chooser is dragged; a drag over it is still its own. */
    public boolean onMouseDrag(Point mouse, int button) {
        return this.visible && this.bounds.contains(mouse.x(), mouse.y());
    }

    public boolean onMouseUp(Point mouse, int button) {
        return this.visible && this.bounds.contains(mouse.x(), mouse.y());
    }

    public Iterable<AETextField> getTextFields() {
        return List.of(this.search);
    }

    /** Escape closes the chooser; other keys go to the search field. */
    public void onKeyTyped(char typed, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            close();
        } else {
            // Typed keys edit the search text, whose responder then asks again for page 0.
            this.search.func_146201_a(typed, keyCode);
        }
    }

    @Nullable
    public Tooltip getTooltip(int x, int y) {
        // rowAt gives -1 while the chooser is hidden, so no tooltip shows then.
        int row = rowAt(x, y);
        if (row < 0) {
            return null;
        }
        var provider = this.providers.get(row);
        List<ITextComponent> lines = new ObjectArrayList<>();
        // The first line is the name and position, then one line per recipe type bound to the
        // provider.
        lines.add(new TextComponentString(provider.name() + " " + provider.location()));
        for (String type : provider.types()) {
            lines.add(new TextComponentString(type));
        }
        return new Tooltip(lines);
    }
}
