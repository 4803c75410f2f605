/*
 * Holds one process-wide HEI facade. It starts as the inert NONE and setHei replaces it. Callers
 * read it through hei() on every use, so a caller that kept an earlier facade would not see a
 * later swap.
 */
package ae2.integration;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's view of the other mods it works with. Screens call through these facades, so no class
 * of a mod that is not installed is ever loaded; the mod's plugin for that mod installs the real
 * facade when the mod calls it.
 */
public final class Integrations {
    /**
     * Starts as NONE, so screens opened before the plugin runs see no HEI instead of null.
     */
    private static Hei hei = Hei.NONE;

    private Integrations() {
    }

    public static Hei hei() {
        return hei;
    }

    /** Called by the HEI plugin once HEI has called it. */
    public static void setHei(Hei facade) {
        // Replaces any earlier facade; every later hei() call returns this one.
        hei = facade;
    }

    /** The recipe viewer (HEI), as the screens use it. */
    public interface Hei {
        /** HEI is not installed or has not started: nothing is shown, dragged or searched. */
        Hei NONE = new Hei() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public @Nullable Object getCurrentGhostIngredient() {
                return null;
            }

            @Override
            public String getSearchText() {
                // Empty rather than null, so callers can compare or append without a null check.
                return "";
            }

            // The text is dropped, since with no recipe viewer there is no field to write it to.
            @Override
            public void setSearchText(String text) {
            }

            @Override
            public boolean hasSearchFocus() {
                return false;
            }
        };

        /** True once HEI runs, so its overlays, recipes and drags are there to use. */
        boolean isEnabled();

        /** The ingredient being dragged out of HEI over a screen, or null when none is. */
        @Nullable
        Object getCurrentGhostIngredient();

        /** The search text of HEI's ingredient list. */
        String getSearchText();

        /**
         * Sets the text of HEI's search field; NONE ignores it.
         */
        void setSearchText(String text);

        /** True while HEI's search field takes the keys. */
        boolean hasSearchFocus();
    }
}
