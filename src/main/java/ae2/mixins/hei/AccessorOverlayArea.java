/*
 * Mixin accessor that exposes an overlay's private display area as a Rectangle.
 */
package ae2.mixins.hei;

import java.awt.Rectangle;

/**
 * Reads the display area of HEI's ingredient list and bookmark overlays, which HEI keeps private.
 * The mixin transform makes both overlay classes implement it.
 */
public interface AccessorOverlayArea {
    Rectangle ae2$getDisplayArea();
}
