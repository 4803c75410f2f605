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
        if (front == up || front == up.func_176734_d()) {
            throw new IllegalArgumentException("Front " + front + " and top " + up + " are not at right angles");
        }
    }

    /**
     * The world side that the given side of the block looks to.
     */
    public EnumFacing getSide(RelativeSide side) {
        return switch (side) {
            case FRONT -> this.front;
            case BACK -> this.front.func_176734_d();
            case TOP -> this.up;
            case BOTTOM -> this.up.func_176734_d();
            case RIGHT -> this.right();
            case LEFT -> this.right().func_176734_d();
        };
    }

    /**
     * The block's right is the cross product front × up (x east, y up, z south): facing north with
     * its top up, a block's right is east.
     */
    private EnumFacing right() {
        int x = this.front.func_96559_d() * this.up.func_82599_e() - this.front.func_82599_e() * this.up.func_96559_d();
        int y = this.front.func_82599_e() * this.up.func_82601_c() - this.front.func_82601_c() * this.up.func_82599_e();
        int z = this.front.func_82601_c() * this.up.func_96559_d() - this.front.func_96559_d() * this.up.func_82601_c();
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            if (facing.func_82601_c() == x && facing.func_96559_d() == y && facing.func_82599_e() == z) {
                return facing;
            }
        }
        throw new IllegalStateException("No side at " + x + "," + y + "," + z);
    }
}
