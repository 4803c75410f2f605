/*
 * Holds optional width, height and scale for drawing an entity. Each setter stores its argument
 * and returns this so calls can be chained, and a value never set reads back as null.
 */
package ae2.api.integrations.igtooltip.styles;

/**
 * Style for rendering live entities.
 */
public final class EntityStyle {
    private Integer width;
    private Integer height;
    private Float scale;

    public Integer width() {
        return this.width;
    }

    public EntityStyle width(Integer width) {
        this.width = width;
        return this;
    }

    public Integer height() {
        return this.height;
    }

    public EntityStyle height(Integer height) {
        this.height = height;
        return this;
    }

    public Float scale() {
        return this.scale;
    }

    public EntityStyle scale(Float scale) {
        this.scale = scale;
        return this;
    }
}
