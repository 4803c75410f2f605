// Stand-in for HEI's JeiRuntime (the recipe viewer's own part): the running viewer. Beside the API
// it has the host's calls for the open screen: its exclusion areas, the ingredient under the mouse
// (the overlays first, then the screen's handlers), dragging an ingredient out of the viewer and
// dropping it, and the "+" button of a shown recipe.
package mezz.jei.runtime;

import java.awt.Rectangle;
import java.util.List;

import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.gui.IRecipeLayout;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.gui.GuiScreenHelper;
import mezz.jei.gui.ghost.GhostIngredientDrag;
import mezz.jei.gui.overlay.IngredientListOverlay;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.ingredients.IngredientFilter;
import mezz.jei.transfer.RecipeTransferRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.jetbrains.annotations.Nullable;

public class JeiRuntime implements IJeiRuntime {
    private final GuiScreenHelper guiScreenHelper;
    private final IngredientListOverlay ingredientListOverlay;
    private final BookmarkOverlay bookmarkOverlay;
    private final IngredientFilter ingredientFilter;
    private final RecipeTransferRegistry recipeTransferRegistry;
    @Nullable
    private GhostIngredientDrag<?, ?> drag;

    public JeiRuntime(GuiScreenHelper guiScreenHelper, IngredientListOverlay ingredientListOverlay,
            BookmarkOverlay bookmarkOverlay, IngredientFilter ingredientFilter,
            RecipeTransferRegistry recipeTransferRegistry) {
        this.guiScreenHelper = guiScreenHelper;
        this.ingredientListOverlay = ingredientListOverlay;
        this.bookmarkOverlay = bookmarkOverlay;
        this.ingredientFilter = ingredientFilter;
        this.recipeTransferRegistry = recipeTransferRegistry;
    }

    @Override
    public IngredientListOverlay getIngredientListOverlay() {
        return this.ingredientListOverlay;
    }

    @Override
    public BookmarkOverlay getBookmarkOverlay() {
        return this.bookmarkOverlay;
    }

    @Override
    public IngredientFilter getIngredientFilter() {
        return this.ingredientFilter;
    }

    @Nullable
    private static GuiScreen screen() {
        return Minecraft.func_71410_x().field_71462_r;
    }

    /** The areas the open screen keeps clear of the overlays. */
    public List<Rectangle> getExclusionAreas() {
        GuiScreen screen = screen();
        return screen == null ? List.of() : this.guiScreenHelper.getGuiExclusionAreas(screen);
    }

    /** What R, U and the bookmark key act on: the overlays' ingredient wins over the screen's. */
    @Nullable
    public Object getIngredientUnderMouse(int mouseX, int mouseY) {
        GuiScreen screen = screen();
        if (screen == null) {
            return null;
        }
        this.ingredientListOverlay.updateScreen(screen, false);
        if (this.ingredientListOverlay.isMouseOver(mouseX, mouseY)) {
            return this.ingredientListOverlay.getIngredientUnderMouse(mouseX, mouseY);
        }
        Object bookmark = this.bookmarkOverlay.getIngredientUnderMouse(mouseX, mouseY);
        if (bookmark != null) {
            return bookmark;
        }
        return this.guiScreenHelper.getIngredientUnderMouse(screen, mouseX, mouseY);
    }

    /** Picks an ingredient up from the viewer over the open screen; false when it takes none. */
    public boolean startGhostDrag(Object ingredient) {
        GuiScreen screen = screen();
        this.drag = screen == null ? null
                : GhostIngredientDrag.start(this.guiScreenHelper.getGhostIngredientHandler(screen), screen, ingredient);
        return this.drag != null;
    }

    /** Lets the dragged ingredient go at the mouse; true when a target took it. */
    public boolean dropGhost(int mouseX, int mouseY) {
        var current = this.drag;
        this.drag = null;
        return current != null && current.drop(mouseX, mouseY);
    }

    /** The "+" button of a shown recipe for the client player's open container. */
    @Nullable
    public IRecipeTransferError transferRecipe(IRecipeLayout recipeLayout, boolean doTransfer) {
        // maxTransfer is always false here, unlike HEI's "+" button, which asks to move as many as
        // it can when shift is held.
        return this.recipeTransferRegistry.transferRecipe(recipeLayout, Minecraft.func_71410_x().field_71439_g,
                false, doTransfer);
    }
}
