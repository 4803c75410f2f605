// Stand-in for HEI's BookmarkOverlay (the recipe viewer's own part): the bookmarked ingredients,
// shown in the strip left of the open screen's GUI while there are any. It implements the mod's
// accessor, standing in for the mod's mixin transform that reads the private display area.
package mezz.jei.gui.overlay.bookmarks;

import java.awt.Rectangle;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import ae2.mixins.hei.AccessorOverlayArea;

import mezz.jei.api.IBookmarkOverlay;
import mezz.jei.gui.overlay.IngredientGrid;

import org.jetbrains.annotations.Nullable;

public class BookmarkOverlay implements IBookmarkOverlay, AccessorOverlayArea {
    private final List<Object> bookmarks = new ObjectArrayList<>();
    private Rectangle displayArea = new Rectangle();

    public void addBookmark(Object ingredient) {
        this.bookmarks.add(ingredient);
    }

    /** Set by the ingredient list's layout of the screen. */
    public void setDisplayArea(Rectangle displayArea) {
        this.displayArea = displayArea;
    }

    public boolean isListDisplayed() {
        return !this.bookmarks.isEmpty() && IngredientGrid.fits(this.displayArea);
    }

    @Nullable
    public Object getIngredientUnderMouse(int mouseX, int mouseY) {
        return isListDisplayed() ? IngredientGrid.at(this.displayArea, this.bookmarks, mouseX, mouseY) : null;
    }

    @Override
    public Rectangle ae2$getDisplayArea() {
        return new Rectangle(this.displayArea);
    }
}
