/*
 * Adds a width and height to an edge-anchored position, which resolve still turns into a single
 * point. The size is stored as given and never checked.
 */
package ae2.client.gui.style;

import org.jetbrains.annotations.Nullable;

/** Where a widget sits in its screen and, when the style sets it, its size. */
public class WidgetStyle extends Position {
    private final int width;
    private final int height;

    public WidgetStyle(@Nullable Integer left, @Nullable Integer top, @Nullable Integer right,
            @Nullable Integer bottom, int width, int height) {
        super(left, top, right, bottom);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
