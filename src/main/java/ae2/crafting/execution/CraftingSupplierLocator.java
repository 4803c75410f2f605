/*
 * Turns a numeric dimension id into text for player messages, falling back to the decimal id when
 * the DimensionType lookup throws IllegalArgumentException.
 */
package ae2.crafting.execution;

import net.minecraft.world.DimensionType;

/**
 * Names the places of crafting suppliers for messages to the player.
 */
public final class CraftingSupplierLocator {
    private CraftingSupplierLocator() {
    }

    /**
     * The registered name of a dimension, or its id when no dimension type has it.
     */
    public static String getDimensionName(int dimensionId) {
        // Only IllegalArgumentException is caught, so an id that no type claims, say 99, is shown
        // as "99".
        try {
            return DimensionType.func_186069_a(dimensionId).func_186065_b();
        } catch (IllegalArgumentException unknown) {
            return Integer.toString(dimensionId);
        }
    }
}
