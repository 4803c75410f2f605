/*
 * Stateless helpers for the development-environment check, the terminal sort orders and turning a
 * block facing around an axis.
 */
package ae2.util;

import ae2.api.config.SortOrder;

import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.relauncher.FMLLaunchHandler;

public final class Platform {
    private Platform() {
    }

    /**
     * True when the game runs from a development environment rather than a release.
     */
    public static boolean isDev() {
        return FMLLaunchHandler.isDeobfuscatedEnvironment();
    }

    /**
     * Whether a terminal may offer the sort order. Each of the mod's orders works from the entries
     * alone, with no other mod needed.
     */
    public static boolean isSortOrderAvailable(SortOrder order) {
        return switch (order) {
            // A switch expression over an enum must cover every constant, so a new SortOrder
            // constant fails to compile until it is listed here.
            case NAME, AMOUNT, MOD -> true;
        };
    }

    /**
     * Turns forward a quarter turn around the axis that points out of the given face, counter-
     * clockwise when looking at that face (the right-hand rule): the new direction is axis x
     * forward. A forward along the axis itself has nothing to turn and is returned as it is.
     */
    public static EnumFacing rotateAround(EnumFacing forward, EnumFacing axis) {
        if (forward.func_176740_k() == axis.func_176740_k()) {
            return forward;
        }
        // This is the cross product of axis and forward, both unit vectors. Example: axis up
        // (0,1,0) and forward north (0,0,-1) give x = 1·(-1) − 0·0 = -1, y = 0 and z = 0, which is
        // west.
        int x = axis.func_96559_d() * forward.func_82599_e() - axis.func_82599_e() * forward.func_96559_d();
        int y = axis.func_82599_e() * forward.func_82601_c() - axis.func_82601_c() * forward.func_82599_e();
        int z = axis.func_82601_c() * forward.func_96559_d() - axis.func_96559_d() * forward.func_82601_c();
        // The cross product of two perpendicular unit vectors is again one of the six unit
        // vectors, so this loop finds a match.
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            if (facing.func_82601_c() == x && facing.func_96559_d() == y && facing.func_82599_e() == z) {
                return facing;
            }
        }
        throw new IllegalStateException("No facing for " + x + "," + y + "," + z);
    }
}
