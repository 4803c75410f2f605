/*
 * Holds two shared, stateless strategies as lambdas. none ignores its arguments. full keeps the
 * requested front and repairs an invalid top first, because the record's own check would otherwise
 * throw.
 */
package ae2.api.orientation;

import net.minecraft.util.EnumFacing;

/**
 * The orientation strategies blocks choose from.
 */
public final class OrientationStrategies {
    private static final IOrientationStrategy NONE = (front, up) -> BlockOrientation.DEFAULT;

    /**
     * Any of the 24 orientations. A top that is not at right angles to the front is replaced by
     * world up, or by north when the front itself looks up or down.
     */
    private static final IOrientationStrategy FULL = (front, up) -> {
        if (front == up || front == up.func_176734_d()) {
            // For example, front UP with top DOWN has a vertical front, so the top becomes NORTH.
            // Front EAST with top WEST gets top UP.
            up = front.func_96559_d() != 0 ? EnumFacing.NORTH : EnumFacing.UP;
        }
        return new BlockOrientation(front, up);
    };

    private OrientationStrategies() {
    }

    /** For blocks that cannot turn: always {@link BlockOrientation#DEFAULT}. */
    public static IOrientationStrategy none() {
        return NONE;
    }

    /** For blocks that may face any direction with any spin. */
    public static IOrientationStrategy full() {
        return FULL;
    }
}
