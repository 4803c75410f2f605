package ae2.api.networking;

import net.minecraft.util.EnumFacing;

import org.jetbrains.annotations.Nullable;

/**
 * A tile that has a grid node in the world: the grid asks it which node, if any, it exposes on a
 * side, so that nodes on adjacent blocks can join.
 */
public interface IInWorldGridNodeHost {
    /** The node reachable through the given side of this block, or null when it is closed. */
    @Nullable
    IGridNode getGridNode(EnumFacing side);
}
