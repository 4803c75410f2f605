// Stand-in for HEI's ghost ingredient drag (the recipe viewer's own part): an ingredient dragged out
// of the viewer over the open screen. The screen's ghost handler gives the targets when the drag
// starts; a drop inside a target's area hands it the ingredient, and either way the handler hears
// that the drag is over.
package mezz.jei.gui.ghost;

import java.util.List;

import mezz.jei.api.gui.IGhostIngredientHandler;

import net.minecraft.client.gui.GuiScreen;

import org.jetbrains.annotations.Nullable;

public final class GhostIngredientDrag<T extends GuiScreen, I> {
    private final IGhostIngredientHandler<T> handler;
    private final List<IGhostIngredientHandler.Target<I>> targets;
    private final I ingredient;

    private GhostIngredientDrag(IGhostIngredientHandler<T> handler, List<IGhostIngredientHandler.Target<I>> targets,
            I ingredient) {
        this.handler = handler;
        this.targets = targets;
        this.ingredient = ingredient;
    }

    /** Null when the screen takes no drags or offers no target for this ingredient. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <I> GhostIngredientDrag<?, I> start(@Nullable IGhostIngredientHandler<?> handler,
            GuiScreen screen, I ingredient) {
        if (handler == null) {
            return null;
        }
        var typed = (IGhostIngredientHandler<GuiScreen>) handler;
        var targets = typed.getTargets(screen, ingredient, true);
        if (targets.isEmpty()) {
            typed.onComplete();
            return null;
        }
        return new GhostIngredientDrag<>(typed, targets, ingredient);
    }

    /** Drops at the mouse; true when a target took the ingredient. */
    public boolean drop(int mouseX, int mouseY) {
        try {
            for (var target : this.targets) {
                if (target.getArea().contains(mouseX, mouseY)) {
                    target.accept(this.ingredient);
                    return true;
                }
            }
            return false;
        } finally {
            this.handler.onComplete();
        }
    }
}
