// Stand-in for HEI's IngredientListOverlay (the recipe viewer's own part): the list of all
// ingredients in the strip right of the open screen's GUI, with its search field below. Updating
// it for a screen also lays out the bookmark strip on the left. It implements the mod's accessor,
// standing in for the mod's mixin transform that reads the private display area.
package mezz.jei.gui.overlay;

import java.awt.Rectangle;
import java.util.List;

import ae2.mixins.hei.AccessorOverlayArea;

import mezz.jei.api.IIngredientListOverlay;
import mezz.jei.gui.GuiScreenHelper;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;

import net.minecraft.client.gui.GuiScreen;

import org.jetbrains.annotations.Nullable;

public class IngredientListOverlay implements IIngredientListOverlay, AccessorOverlayArea {
    /** The gap kept between the overlays, the GUI and the screen's edges. */
    private static final int BORDER = 4;
    /** The search field's height under the list. */
    private static final int SEARCH_HEIGHT = 20;

    private final GuiScreenHelper guiScreenHelper;
    private final BookmarkOverlay bookmarkOverlay;
    private final List<Object> ingredients;
    private Rectangle displayArea = new Rectangle();
    @Nullable
    private GuiScreen screen;
    private boolean keyboardFocus;

    public IngredientListOverlay(GuiScreenHelper guiScreenHelper, BookmarkOverlay bookmarkOverlay,
            List<Object> ingredients) {
        this.guiScreenHelper = guiScreenHelper;
        this.bookmarkOverlay = bookmarkOverlay;
        this.ingredients = ingredients;
    }

    /**
     * Lays the overlays out beside the screen's GUI: the list right of it, the bookmarks left of
     * it. A screen without GUI properties shows neither.
     */
    public void updateScreen(@Nullable GuiScreen guiScreen, boolean layoutChanged) {
        this.screen = guiScreen;
        var properties = guiScreen == null ? null : this.guiScreenHelper.getGuiProperties(guiScreen);
        if (properties == null) {
            this.displayArea = new Rectangle();
            this.bookmarkOverlay.setDisplayArea(new Rectangle());
            return;
        }
        int right = properties.getGuiLeft() + properties.getGuiXSize() + BORDER;
        int height = properties.getScreenHeight() - 2 * BORDER;
        this.displayArea = new Rectangle(right, BORDER, Math.max(0, properties.getScreenWidth() - BORDER - right),
                Math.max(0, height - SEARCH_HEIGHT));
        this.bookmarkOverlay.setDisplayArea(new Rectangle(BORDER, BORDER,
                Math.max(0, properties.getGuiLeft() - 2 * BORDER), Math.max(0, height)));
    }

    public boolean isListDisplayed() {
        return this.screen != null && IngredientGrid.fits(this.displayArea);
    }

    /** Inside the shown list and outside every area the screen keeps for itself. */
    public boolean isMouseOver(int mouseX, int mouseY) {
        if (!isListDisplayed() || !this.displayArea.contains(mouseX, mouseY)) {
            return false;
        }
        for (Rectangle excluded : this.guiScreenHelper.getGuiExclusionAreas(this.screen)) {
            if (excluded.contains(mouseX, mouseY)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public Object getIngredientUnderMouse(int mouseX, int mouseY) {
        return isMouseOver(mouseX, mouseY) ? IngredientGrid.at(this.displayArea, this.ingredients, mouseX, mouseY)
                : null;
    }

    /** The host's click into or out of the search field. */
    public void setKeyboardFocus(boolean keyboardFocus) {
        this.keyboardFocus = keyboardFocus;
    }

    @Override
    public boolean hasKeyboardFocus() {
        return this.keyboardFocus;
    }

    @Override
    public Rectangle ae2$getDisplayArea() {
        return new Rectangle(this.displayArea);
    }
}
