package ae2.client.gui;

import ae2.api.stacks.GenericStack;

import java.awt.Rectangle;

/**
 * A stack shown on a screen with the screen rectangle it covers, so that recipe viewers can look
 * up what is under the mouse.
 */
public record StackWithBounds(GenericStack stack, Rectangle bounds) {
}
