package ae2.api.networking;

import net.minecraft.nbt.NBTTagCompound;

import org.jetbrains.annotations.Nullable;

/**
 * The grid's side of a service: it hears nodes join and leave and gets the end-of-tick call.
 */
public interface IGridServiceProvider {
    /** Called at the end of every server tick while the grid exists. */
    default void onServerEndTick() {
    }

    /** A node joined the grid; data is the node's saved data for this service, or null. */
    default void addNode(IGridNode node, @Nullable NBTTagCompound data) {
    }

    /** A node left the grid. */
    default void removeNode(IGridNode node) {
    }
}
