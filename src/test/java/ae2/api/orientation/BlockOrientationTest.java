/*
 * Checks how BlockOrientation turns a front and a top into world sides, and that a top opposite
 * the front is refused. Also checks how the full and none strategies pick an orientation from a
 * requested front and top.
 */
package ae2.api.orientation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.util.EnumFacing;

import org.junit.jupiter.api.Test;

class BlockOrientationTest {
    @Test
    void relativeSidesFollowFrontAndTop() {
        // With the front north and the top up, the back is the face opposite the front and the
        // bottom is the face opposite the top.
        var upright = new BlockOrientation(EnumFacing.NORTH, EnumFacing.UP);
        assertEquals(EnumFacing.SOUTH, upright.getSide(RelativeSide.BACK));
        assertEquals(EnumFacing.DOWN, upright.getSide(RelativeSide.BOTTOM));

        // Facing up with its top to the east, the block's back is down and its bottom west.
        var lying = new BlockOrientation(EnumFacing.UP, EnumFacing.EAST);
        assertEquals(EnumFacing.DOWN, lying.getSide(RelativeSide.BACK));
        assertEquals(EnumFacing.WEST, lying.getSide(RelativeSide.BOTTOM));

        assertThrows(IllegalArgumentException.class, () -> new BlockOrientation(EnumFacing.UP, EnumFacing.DOWN));
    }

    @Test
    void strategiesChooseTheAllowedOrientation() {
        assertEquals(new BlockOrientation(EnumFacing.EAST, EnumFacing.SOUTH),
                OrientationStrategies.full().getOrientation(EnumFacing.EAST, EnumFacing.SOUTH));
        // A top parallel to the front is replaced: world up, or north for a vertical front.
        assertEquals(new BlockOrientation(EnumFacing.WEST, EnumFacing.UP),
                OrientationStrategies.full().getOrientation(EnumFacing.WEST, EnumFacing.EAST));
        // A downward front with an up top is parallel, and world up would be parallel too, so
        // north is used.
        assertEquals(new BlockOrientation(EnumFacing.DOWN, EnumFacing.NORTH),
                OrientationStrategies.full().getOrientation(EnumFacing.DOWN, EnumFacing.UP));
        // none ignores its arguments and gives the default.
        assertEquals(BlockOrientation.DEFAULT,
                OrientationStrategies.none().getOrientation(EnumFacing.EAST, EnumFacing.SOUTH));
    }
}
