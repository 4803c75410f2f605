/*
 * Holds optional width and height for an item section. Setters return this for chaining, and unset
 * values read back as null.
 */
package ae2.api.integrations.igtooltip.styles;

/**
 * Style for item sections.
 */
public final class ItemStyle {
    private Integer width;
    private Integer height;

    public Integer width() {
        return this.width;
    }

    public ItemStyle width(Integer width) {
        this.width = width;
        return this;
    }

    public Integer height() {
        return this.height;
    }

    public ItemStyle height(Integer height) {
        this.height = height;
        return this;
    }
}
