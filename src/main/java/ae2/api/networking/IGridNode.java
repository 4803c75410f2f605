package ae2.api.networking;

import org.jetbrains.annotations.Nullable;

/**
 * One node of a grid, owned by a tile (or another host).
 */
public interface IGridNode {
    /** The object that created this node, for example the tile. */
    Object getOwner();

    /** The grid the node is on; every created node is on exactly one grid. */
    IGrid getGrid();

    /** Whether the node takes part in its grid right now. */
    boolean isActive();

    /** A service this node offers to its grid (such as a crafting provider), or null. */
    @Nullable
    <T> T getService(Class<T> serviceClass);
}
