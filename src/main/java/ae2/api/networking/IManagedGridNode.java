/*
 * Configures a node through chained setters that each return this same object, then reports on the
 * node it manages. getNode, getGrid and isActive all depend on whether the node exists right now,
 * so callers must expect null or false outside the span between creation and destruction.
 */
package ae2.api.networking;

import org.jetbrains.annotations.Nullable;

/**
 * The node a host keeps for itself: set up before it exists in the world, created when the host
 * is ready and destroyed when the host goes away.
 */
public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    /** Offers a service of this node to the grid; must be called before the node is created. */
    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    /** The created node, or null before creation and after destruction. */
    @Nullable
    IGridNode getNode();

    /** The node's grid, or null while the node does not exist. */
    @Nullable
    IGrid getGrid();

    /** Whether the node exists and is active on its grid. */
    boolean isActive();
}
