package ae2.api.integrations.igtooltip.styles;

/**
 * Generic alignment options used by layout-style components.
 */
public enum Alignment {
    /**
     * Order runs from the start edge, through the center, to the end edge.
     */
    TOP_LEFT,
    CENTER,
    BOTTOM_RIGHT
}
