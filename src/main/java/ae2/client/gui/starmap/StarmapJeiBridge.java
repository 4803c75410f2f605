/*
 * Hook for drawing over the starmap and reporting points it covers; NONE does neither.
 */
package ae2.client.gui.starmap;

public interface StarmapJeiBridge {
    StarmapJeiBridge NONE = new StarmapJeiBridge() {
    };

    default void draw(GuiStarmap screen) {
    }

    default boolean over(GuiStarmap screen, int guiX, int guiY) {
        return false;
    }
}
