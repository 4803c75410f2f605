package ae2.api.orientation;

import net.minecraft.util.EnumFacing;

/**
 * The orientations a block allows.
 */
public interface IOrientationStrategy {
    /**
     * The orientation a block gets when it is placed or turned so that its front looks to
     * {@code front} and its top to {@code up}, or the one the strategy allows instead.
     */
    BlockOrientation getOrientation(EnumFacing front, EnumFacing up);
}
