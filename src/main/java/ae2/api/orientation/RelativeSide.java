/*
 * Relative side names that BlockOrientation.getSide turns into world facings.
 */
package ae2.api.orientation;

/**
 * A side of a block named from the block's own point of view: the one opposite its front, and the
 * one opposite its top.
 */
public enum RelativeSide {
    BACK,
    BOTTOM
}
