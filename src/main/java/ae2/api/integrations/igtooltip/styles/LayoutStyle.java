/*
 * Holds optional border color, line spacing and alignment for a layout element. Setters return
 * this for chaining, and unset values read back as null.
 */
package ae2.api.integrations.igtooltip.styles;

public final class LayoutStyle {
    private Integer borderColor;
    private Integer spacing;
    private Alignment alignment;
    /**
     * Only borderColor(Integer) sets this, and it sets it even when null is passed, so callers can
     * tell an explicit null from a color never set.
     */
    private boolean hasBorderColor;

    public boolean hasBorderColor() {
        return this.hasBorderColor;
    }

    /**
     * Color of the element's border.
     */
    public Integer borderColor() {
        return this.borderColor;
    }

    public LayoutStyle borderColor(Integer borderColor) {
        this.borderColor = borderColor;
        this.hasBorderColor = true;
        return this;
    }

    public Integer spacing() {
        return this.spacing;
    }

    /**
     * Vertical distance between lines.
     */
    public LayoutStyle spacing(Integer spacing) {
        this.spacing = spacing;
        return this;
    }

    public Alignment alignment() {
        return this.alignment;
    }

    /**
     * Alignment of the lines inside the element.
     */
    public LayoutStyle alignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }
}
