/*
 * Stores a front and a top facing and refuses pairs that are equal or opposite. It maps the
 * block's relative sides to world sides by taking the opposite of one of the two.
 */
package ae2.api.orientation;

import net.minecraft.util.EnumFacing;

/**
 * Which way a block faces: the world side its front looks to and the world side its top looks to.
 * The two are always at right angles, which gives 24 orientations.
 */
public record BlockOrientation(EnumFacing front, EnumFacing up) {
    /** The orientation of a block that cannot turn: front to the north, top up. */
    public static final BlockOrientation DEFAULT = new BlockOrientation(EnumFacing.NORTH, EnumFacing.UP);

    public BlockOrientation {
        // For example, front NORTH with top SOUTH is opposite and throws, while front NORTH with
        // top EAST is accepted.
        if (front == up || front == up.func_176734_d()) {
            throw new IllegalArgumentException("Front " + front + " and top " + up + " are not at right angles");
        }
    }

    /**
     * The world side that the given side of the block looks to.
     */
    public EnumFacing getSide(RelativeSide side) {
        // BACK is the opposite of front and BOTTOM the opposite of up. For DEFAULT this gives
        // SOUTH and DOWN.
        return switch (side) {
            case BACK -> this.front.func_176734_d();
            case BOTTOM -> this.up.func_176734_d();
        };
    }
}
