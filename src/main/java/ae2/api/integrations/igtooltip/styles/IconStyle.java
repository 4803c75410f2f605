package ae2.api.integrations.igtooltip.styles;

/**
 * Style for icon sections.
 */
public final class IconStyle {
    /**
     * Fields stay null until set, and setters return this for chaining.
     */
    private Integer width;
    private Integer height;
    /**
     * The texture size is kept apart from the draw size above, so the two may differ.
     */
    private Integer textureWidth;
    private Integer textureHeight;

    /**
     * Width to draw the icon with.
     */
    public Integer width() {
        return this.width;
    }

    public IconStyle width(Integer width) {
        this.width = width;
        return this;
    }

    /**
     * Height to draw the icon with.
     */
    public Integer height() {
        return this.height;
    }

    public IconStyle height(Integer height) {
        this.height = height;
        return this;
    }

    /**
     * Width of the texture the icon is drawn from.
     */
    public Integer textureWidth() {
        return this.textureWidth;
    }

    public IconStyle textureWidth(Integer textureWidth) {
        this.textureWidth = textureWidth;
        return this;
    }

    /**
     * Height of the texture the icon is drawn from.
     */
    public Integer textureHeight() {
        return this.textureHeight;
    }

    public IconStyle textureHeight(Integer textureHeight) {
        this.textureHeight = textureHeight;
        return this;
    }
}
