/*
 * Extends the vanilla text field with a placeholder, tooltip lines, a change responder and a
 * dropdown of recent searches held in one list that every instance shares. Text changes made
 * through func_146180_a or func_146201_a are compared with the text from before the call, and only
 * a real change reaches the responder. The host drives the dropdown: it forwards keys and presses
 * to the onSearchHistory methods and calls drawSearchHistory each frame, which also lays out the
 * rectangle that presses are tested against. It also calls tickKeyRepeat once a tick.
 */
package ae2.client.gui.widgets;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import ae2.client.gui.style.GuiStyle;
import ae2.core.localization.GuiText;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.text.ITextComponent;

import org.lwjgl.input.Keyboard;

/**
 * The mod's text field: a placeholder, a tooltip, a responder told of every change of the text,
 * and an optional dropdown of earlier searches (entered with Return, opened with Down).
 */
public class AETextField extends GuiTextField {
    /** Searches kept for the dropdown, newest first; shared by all fields of the session. */
    private static final List<String> SEARCH_HISTORY = new ObjectArrayList<>();
    private static final int MAX_HISTORY = 10;
    private static final int HISTORY_ROW = 10;
    /** Ticks a held arrow waits before it repeats in the dropdown. */
    private static final int REPEAT_DELAY = 6;

    private final FontRenderer font;
    private String placeholder = "";
    private List<ITextComponent> tooltipMessage = List.of();
    private Consumer<String> responder = text -> {
    };
    private boolean searchHistoryEnabled;
    private boolean historyOpen;
    private int historySelection = -1;
    /**
     * Filled in by drawSearchHistory and emptied on close. A press made after opening but before
     * the next draw therefore misses and closes the list.
     */
    private final Rectangle historyBounds = new Rectangle();
    /**
     * Holds -1 for Up, 1 for Down or 0, as seen on the last tick; heldTicks counts how many ticks
     * in a row it has been held.
     */
    private int heldArrow;
    private int heldTicks;

    /** The style is the screen's; the field keeps the host's own look. */
    public AETextField(GuiStyle style, FontRenderer font, int x, int y, int width, int height) {
        super(0, font, x, y, width, height);
        this.font = font;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /** The empty, unfocused field shows its placeholder in grey. */
    @Override
    public void func_146194_f() {
        super.func_146194_f();
        if (this.func_146176_q() && !this.func_146206_l() && this.func_146179_b().isEmpty()) {
            // The text starts 4 px in and is centred for an 8 px tall line, so in a 20 px tall
            // field it sits 6 px down.
            this.font.func_78276_b(this.font.func_78269_a(this.placeholder, this.func_146200_o()),
                    this.field_146209_f + 4, this.field_146210_g + (this.field_146219_i - 8) / 2, 0x808080);
        }
    }

    public void setTooltipMessage(List<ITextComponent> lines) {
        this.tooltipMessage = lines;
    }

    public List<ITextComponent> getTooltipMessage() {
        return this.tooltipMessage;
    }

    /** The terminal search tooltip: the field's name and how searching works. */
    public void setTerminalSearchTooltip(GuiText tooltip) {
        this.tooltipMessage = List.of(tooltip.text());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void move(int x, int y) {
        this.field_146209_f = x;
        this.field_146210_g = y;
    }

    public int getX() {
        return this.field_146209_f;
    }

    public int getLineScrollOffset() {
        return this.field_146225_q;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return this.func_146176_q() && mouseX >= this.field_146209_f && mouseY >= this.field_146210_g
                && mouseX < this.field_146209_f + this.field_146218_h
                && mouseY < this.field_146210_g + this.field_146219_i;
    }

    public void selectAll() {
        this.func_146202_e();
        this.func_146199_i(0);
    }

    @Override
    public void func_146180_a(String text) {
        String before = this.func_146179_b();
        super.func_146180_a(text);
        this.changed(before);
    }

    @Override
    public boolean func_146201_a(char typedChar, int keyCode) {
        String before = this.func_146179_b();
        boolean handled = super.func_146201_a(typedChar, keyCode);
        this.changed(before);
        return handled;
    }

    private void changed(String before) {
        // Setting the same text again, or pressing a key that leaves the text as it was, never
        // reaches the responder.
        if (!Objects.equals(before, this.func_146179_b())) {
            this.responder.accept(this.func_146179_b());
        }
    }

    public void setSearchHistoryEnabled(boolean enabled) {
        this.searchHistoryEnabled = enabled;
        if (!enabled) {
            this.closeHistory();
        }
    }

    /** The dropdown's area, empty while it is closed. */
    public Rectangle getSearchHistoryBounds() {
        return this.historyOpen ? new Rectangle(this.historyBounds) : new Rectangle();
    }

    /**
     * Places the open dropdown below the field, or above it when it would leave the given bounds,
     * picks the hovered row and draws the searches, the chosen one highlighted.
     */
    public void drawSearchHistory(Rectangle bounds, int mouseX, int mouseY) {
        if (!this.historyOpen) {
            return;
        }
        int height = SEARCH_HISTORY.size() * HISTORY_ROW;
        int below = this.field_146210_g + this.field_146219_i;
        // Example: a field from y 100 to 112 with 4 searches (40 px) and bounds ending at 140 does
        // not fit below, as 152 > 140, so the list spans y 60 to 100.
        int top = below + height > bounds.y + bounds.height ? this.field_146210_g - height : below;
        this.historyBounds.setBounds(this.field_146209_f, top, this.field_146218_h, height);
        if (this.historyBounds.contains(mouseX, mouseY)) {
            this.historySelection = (mouseY - top) / HISTORY_ROW;
        }
        for (int i = 0; i < SEARCH_HISTORY.size(); i++) {
            this.font.func_78276_b(this.font.func_78269_a(SEARCH_HISTORY.get(i), this.field_146218_h - 4),
                    this.field_146209_f + 2, top + i * HISTORY_ROW + 1, i == this.historySelection ? 0xffffa0 : 0xe0e0e0);
        }
    }

    /** A press on a row takes that search; a press elsewhere just closes the dropdown. */
    public boolean onSearchHistoryMouseDown(int mouseX, int mouseY, int button) {
        if (!this.historyOpen) {
            return false;
        }
        if (this.historyBounds.contains(mouseX, mouseY)) {
            // The row comes from the y offset within the last drawn rectangle, and choose sets the
            // text and closes the list.
            this.choose((mouseY - this.historyBounds.y) / HISTORY_ROW);
            return true;
        }
        // A press outside is reported as unhandled, so the host can still pass it to whatever lies
        // beneath.
        this.closeHistory();
        return false;
    }

    /**
     * Keys for the dropdown: Down opens it, arrows move, Return takes the row and Escape closes it.
     * Return in the field itself records the search and is left to the caller.
     */
    public boolean onSearchHistoryKey(int keyCode) {
        // Only a focused field with history enabled reacts, so other fields on the screen leave
        // these keys alone.
        if (!this.searchHistoryEnabled || !this.func_146206_l()) {
            return false;
        }
        boolean enter = keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER;
        if (!this.historyOpen) {
            if (enter) {
                // Return on a closed list records the trimmed text but returns false, so the
                // host's own Return handling still runs.
                this.remember(this.func_146179_b());
            } else if (keyCode == Keyboard.KEY_DOWN && !SEARCH_HISTORY.isEmpty()) {
                this.historyOpen = true;
                this.historySelection = 0;
                return true;
            }
            return false;
        }
        if (enter) {
            this.choose(this.historySelection);
        } else if (keyCode == Keyboard.KEY_ESCAPE) {
            this.closeHistory();
        } else if (keyCode == Keyboard.KEY_UP || keyCode == Keyboard.KEY_DOWN) {
            this.step(keyCode == Keyboard.KEY_UP ? -1 : 1);
        } else {
            // Other keys are reported as unhandled and leave the list open, so the host can still
            // give them to the field.
            return false;
        }
        return true;
    }

    /**
     * Repeats a held arrow in the open dropdown once a tick after a short delay, for hosts that send
     * no repeated key events.
     */
    public void tickKeyRepeat() {
        int arrow = Keyboard.isKeyDown(Keyboard.KEY_UP) ? -1 : Keyboard.isKeyDown(Keyboard.KEY_DOWN) ? 1 : 0;
        if (!this.historyOpen || arrow == 0 || arrow != this.heldArrow) {
            this.heldArrow = arrow;
            this.heldTicks = 0;
            return;
        }
        // The count first passes 6 on the eighth tick the arrow is seen held, and from then on the
        // choice moves one row a tick. When the keyboard repeats keys itself, this never steps.
        if (++this.heldTicks > REPEAT_DELAY && !Keyboard.areRepeatEventsEnabled()) {
            this.step(arrow);
        }
    }

    private void step(int direction) {
        // The list opens only when non-empty, and remember never shrinks it to empty, so the upper
        // bound stays at least 0. Steps stop at the ends instead of wrapping.
        this.historySelection = Math.clamp(this.historySelection + direction, 0, SEARCH_HISTORY.size() - 1);
    }

    private void choose(int index) {
        // An out-of-range index, such as -1 when nothing is chosen, only closes the list. A valid
        // one goes through func_146180_a, so the responder hears of it.
        if (index >= 0 && index < SEARCH_HISTORY.size()) {
            this.func_146180_a(SEARCH_HISTORY.get(index));
        }
        this.closeHistory();
    }

    private void closeHistory() {
        this.historyOpen = false;
        this.historySelection = -1;
        this.historyBounds.setBounds(0, 0, 0, 0);
    }

    private void remember(String search) {
        String trimmed = search.trim();
        if (!trimmed.isEmpty()) {
            // Removing first keeps each search only once: repeating one moves it to the front, and
            // an eleventh pushes out the oldest.
            SEARCH_HISTORY.remove(trimmed);
            SEARCH_HISTORY.addFirst(trimmed);
            if (SEARCH_HISTORY.size() > MAX_HISTORY) {
                SEARCH_HISTORY.removeLast();
            }
        }
    }
}
