/*
 * Gives a tile one managed grid node, which is only created on the server. onReady exposes the
 * node on the sides allowed for the current orientation and then creates it at the tile's
 * position. Orientation changes expose it again on the new sides, and invalidate destroys it. On
 * the server isActive asks the node. The client copy relies on an "active" flag that the server
 * writes into the update tag and handleUpdateTag reads back.
 */
package ae2.tile.grid;

import ae2.api.networking.IGridNode;
import ae2.api.networking.IInWorldGridNodeHost;
import ae2.api.networking.IManagedGridNode;
import ae2.api.orientation.BlockOrientation;
import ae2.me.ManagedGridNode;
import ae2.tile.AEBaseTile;

import java.util.EnumSet;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;

import org.jetbrains.annotations.Nullable;

/**
 * A tile with a grid node. The node joins the grid when the tile is ready on the server, is open
 * on the sides {@link #getGridConnectableSides} allows for the current orientation, and leaves
 * when the tile is removed.
 */
public abstract class AENetworkedTile extends AEBaseTile implements IInWorldGridNodeHost {
    /**
     * Built with this tile as its host, but not created in the world until onReady calls create.
     */
    private final ManagedGridNode mainNode = new ManagedGridNode(this);
    /** The server's answer to isActive, as the client's copy of the tile got it. */
    private boolean clientActive;

    public IManagedGridNode getMainNode() {
        return this.mainNode;
    }

    /**
     * Whether the node is active on its grid. The client's copy of the tile has no node, so it
     * answers what the server sent in the tile's update data.
     */
    public boolean isActive() {
        // In a client world the cached flag answers; when there is no world yet, the node is
        // asked.
        if (this.field_145850_b != null && this.field_145850_b.field_72995_K) {
            return this.clientActive;
        }
        return this.mainNode.isActive();
    }

    /** getUpdateTag */
    @Override
    public NBTTagCompound func_189517_E_() {
        var tag = super.func_189517_E_();
        // Sends the server's node state as it is when the update tag is built; the client keeps
        // that value until the next update tag arrives.
        tag.func_74757_a("active", this.isActive());
        return tag;
    }

    @Override
    public void handleUpdateTag(NBTTagCompound tag) {
        super.handleUpdateTag(tag);
        this.clientActive = tag.func_74767_n("active");
    }

    /** The world sides the node is open on; every side unless a tile says otherwise. */
    public EnumSet<EnumFacing> getGridConnectableSides(BlockOrientation orientation) {
        return EnumSet.allOf(EnumFacing.class);
    }

    @Override
    @Nullable
    public IGridNode getGridNode(EnumFacing side) {
        return this.mainNode.getNode(side);
    }

    @Override
    public void onReady() {
        super.onReady();
        // Only the server has grids; the client's copy of the tile has no node.
        if (this.field_145850_b != null && !this.field_145850_b.field_72995_K) {
            // The sides are set before create, so the node is exposed on the right faces from the
            // moment it exists.
            this.mainNode.setExposedOnSides(this.getGridConnectableSides(this.getOrientation()));
            this.mainNode.create(this.field_145850_b, this.func_174877_v());
        }
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        super.onOrientationChanged(orientation);
        // Only the exposed sides change; the node is not created again.
        this.mainNode.setExposedOnSides(this.getGridConnectableSides(orientation));
    }

    /** invalidate: the tile left its world, so its node leaves the grid. */
    @Override
    public void func_145843_s() {
        super.func_145843_s();
        // Runs on client copies too, where onReady never created a node.
        this.mainNode.destroy();
    }
}
