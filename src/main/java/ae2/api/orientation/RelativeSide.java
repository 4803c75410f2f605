package ae2.api.orientation;

/**
 * A side of a block named from the block's own point of view: its front, its top, and its left
 * and right as seen by the block looking out of its front with its top up.
 */
public enum RelativeSide {
    FRONT,
    BACK,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
