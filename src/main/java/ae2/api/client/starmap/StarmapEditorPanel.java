package ae2.api.client.starmap;

import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapPatternForm;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

/**
 * Public custom form/validation panel shared by starmap pattern-editor clients.
 *
 * <p>
 * Panels operate on the portable {@link StarmapPatternForm} state instead of Minecraft GUI objects.
 * </p>
 */
@SideOnly(Side.CLIENT)
public interface StarmapEditorPanel {

    /**
     * This is the only hook without a default. A panel that only draws can leave everything else
     * alone.
     */
    void draw(Context context, int mouseX, int mouseY, float partialTicks);

    /**
     * Input hooks return whether the panel handled the event. Each default returns false and
     * leaves the form unchanged.
     */
    default boolean mouseClicked(Context context, int mouseX, int mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(Context context, int mouseX, int mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(Context context, int mouseX, int mouseY, int button, long timeDelta) {
        return false;
    }

    default boolean mouseScrolled(Context context, int mouseX, int mouseY, int delta) {
        return false;
    }

    default boolean typing(Context context) {
        return false;
    }

    default void blurText(Context context) {
    }

    default boolean keyTyped(Context context, char character, int keyCode) {
        return false;
    }

    /**
     * The defaults return fastutil's shared immutable empty lists, so callers must not add to the
     * result.
     */
    default List<String> tooltip(Context context, int mouseX, int mouseY) {
        return ObjectLists.emptyList();
    }

    /**
     * @return the ingredient under the mouse, if this panel should respond to REI/JEI drag-and-drop.
     */
    @Nullable
    default GenericStack ingredientAt(Context context, int mouseX, int mouseY) {
        // Null means this panel offers nothing to drag at that point.
        return null;
    }

    /**
     * Returns visual areas for the current REI/JEI ghost ingredient. Overlay targets outside these
     * rectangles may still accept the ingredient, but ambiguity resolution should prefer matches.
     * Areas are in the same context coordinates as {@link #draw(Context, int, int, float)}.
     */
    default List<Rectangle> ghostAreas(Context context, GenericStack ingredient) {
        // An empty list gives no preferred areas. Dropping may still succeed through placeGhost.
        return ObjectLists.emptyList();
    }

    /**
     * Attempts to place a dropped REI/JEI ingredient into this panel.
     */
    default boolean placeGhost(Context context, int mouseX, int mouseY, GenericStack ingredient) {
        return false;
    }

    /**
     * Client-side editor context. The panel receives the current mutable form.
     */
    interface Context {

        StarmapPatternForm form();

        boolean readOnly();

        /**
         * Replaces the whole form object instead of editing the current one in place.
         */
        void setForm(StarmapPatternForm form);

        int width();

        int height();
    }
}
