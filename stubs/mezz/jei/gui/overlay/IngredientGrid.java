// Stand-in for HEI's ingredient grid (the recipe viewer's own part): ingredients laid out in 18 px
// cells, row by row, inside an overlay's display area.
package mezz.jei.gui.overlay;

import java.awt.Rectangle;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class IngredientGrid {
    public static final int CELL = 18;

    private IngredientGrid() {
    }

    /** An area shows a list only when at least one cell fits in it. */
    public static boolean fits(Rectangle area) {
        return area.width >= CELL && area.height >= CELL;
    }

    @Nullable
    public static Object at(Rectangle area, List<?> ingredients, int mouseX, int mouseY) {
        if (!area.contains(mouseX, mouseY)) {
            return null;
        }
        int columns = area.width / CELL;
        int column = (mouseX - area.x) / CELL;
        // No page offset is added, so the index always counts from the list's first ingredient,
        // unlike HEI, whose list is paged.
        int index = (mouseY - area.y) / CELL * columns + column;
        return column < columns && index < ingredients.size() ? ingredients.get(index) : null;
    }
}
