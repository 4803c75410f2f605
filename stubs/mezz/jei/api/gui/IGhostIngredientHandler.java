// Stand-in for HEI's IGhostIngredientHandler (the recipe viewer's API, written from the mod's
// calls): where an ingredient dragged out of the viewer may be dropped on a screen.
package mezz.jei.api.gui;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

public interface IGhostIngredientHandler<T extends GuiScreen> {
    /** doStart is true once, when the drag begins; later calls re-query the targets. */
    <I> List<Target<I>> getTargets(T gui, I ingredient, boolean doStart);

    /** The drag ended, with or without a drop. */
    void onComplete();

    interface Target<I> {
        Rectangle getArea();

        void accept(I ingredient);
    }
}
