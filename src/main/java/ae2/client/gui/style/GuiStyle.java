/*
 * Holds one parsed style document and hands its parts to screens, throwing when a required colour
 * or widget is absent.
 */
package ae2.client.gui.style;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A screen's style document: its palette, slot positions by slot semantic id, widget places by
 * name, fixed texts, and, for terminals, the layout of the item grid.
 */
public class GuiStyle {
    /**
     * The maps are kept as given, not copied; getSlots and getText return them directly.
     */
    private final Map<PaletteColor, Color> palette;
    private final Map<String, SlotPosition> slots;
    private final Map<String, WidgetStyle> widgets;
    private final Map<String, Text> text;
    @Nullable
    private final TerminalStyle terminalStyle;

    public GuiStyle(Map<PaletteColor, Color> palette, Map<String, SlotPosition> slots,
            Map<String, WidgetStyle> widgets, Map<String, Text> text, @Nullable TerminalStyle terminalStyle) {
        this.palette = palette;
        this.slots = slots;
        this.widgets = widgets;
        this.text = text;
        this.terminalStyle = terminalStyle;
    }

    /**
     * A missing colour throws instead of returning null, so a gap in the style surfaces at the
     * lookup rather than as a null later.
     */
    public Color getColor(PaletteColor color) {
        var result = this.palette.get(color);
        if (result == null) {
            throw new IllegalStateException("Palette colour " + color + " is not defined");
        }
        return result;
    }

    public Map<String, SlotPosition> getSlots() {
        return this.slots;
    }

    /**
     * Widgets follow the same rule: an unknown id throws.
     */
    public WidgetStyle getWidget(String id) {
        var widget = this.widgets.get(id);
        if (widget == null) {
            throw new IllegalStateException("Screen style has no widget " + id);
        }
        return widget;
    }

    public Map<String, Text> getText() {
        return this.text;
    }

    /**
     * Null for documents without a terminalStyle section.
     */
    @Nullable
    public TerminalStyle getTerminalStyle() {
        return this.terminalStyle;
    }
}
