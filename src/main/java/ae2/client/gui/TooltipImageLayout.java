/*
 * Lays out a grid of 17-pixel item cells inside a tooltip, anchored at the line reserved for the
 * image. It also places an optional trailing marker after the last cell when that fits the width,
 * otherwise at the start of an extra row.
 */
package ae2.client.gui;

import java.util.List;

public record TooltipImageLayout(int x, int y, int width) {
    public static final int ROW_HEIGHT = 17;

    public static int findImageLine(List<String> lines) {
        for (var i = 0; i < lines.size(); i++) {
            if (StackTooltipRenderer.isReservedTooltipLine(lines.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static TooltipImageLayout vanilla(int mouseX, int textTopY, int tooltipWidth, List<String> lines) {
        var imageLine = findImageLine(lines);
        // Null when no line is reserved; lines sit 10 pixels apart, plus 2 below the first line.
        return imageLine < 0 ? null : new TooltipImageLayout(
                mouseX,
                textTopY + imageLine * 10 + (imageLine > 0 ? 2 : 0),
                Math.max(16, tooltipWidth)
        );
    }

    public int columns() {
        // Width 50 gives 51/17 = 3 columns; never fewer than one.
        return Math.max(1, (width + 1) / ROW_HEIGHT);
    }

    public int contentHeight(int count, boolean hasMore) {
        return contentHeight(count, hasMore ? 10 : 0);
    }

    public int contentHeight(int count, int moreWidth) {
        var rows = (count + columns() - 1) / columns();
        // Width 50 with 3 items leaves a 51-wide last row, so a 10-wide marker adds a second row:
        // 34 pixels.
        if (moreWidth > 0 && (count == 0 || lastRowWidth(count) + moreWidth > width)) {
            rows++;
        }
        return rows * ROW_HEIGHT;
    }

    public int moreX(int count, int moreWidth) {
        return x + (lastRowWidth(count) + moreWidth <= width ? lastRowWidth(count) : 0);
    }

    public int moreY(int count, int moreWidth) {
        return y + Math.max(0, contentHeight(count, moreWidth) - ROW_HEIGHT);
    }

    private int lastRowWidth(int count) {
        return count == 0 ? 0 : ((count - 1) % columns() + 1) * ROW_HEIGHT;
    }

    public int cellX(int index) {
        return x + (index % columns()) * ROW_HEIGHT;
    }

    public int cellY(int index) {
        return y + (index / columns()) * ROW_HEIGHT;
    }
}
