package ae2.tile.grid;

import ae2.api.networking.IGridNode;
import ae2.api.networking.IInWorldGridNodeHost;
import ae2.api.networking.IManagedGridNode;
import ae2.api.orientation.BlockOrientation;
import ae2.me.ManagedGridNode;
import ae2.tile.AEBaseTile;

import java.util.EnumSet;

import net.minecraft.util.EnumFacing;

import org.jetbrains.annotations.Nullable;

/**
 * A tile with a grid node. The node joins the grid when the tile is ready on the server, is open
 * on the sides {@link #getGridConnectableSides} allows for the current orientation, and leaves
 * when the tile is removed.
 */
public abstract class AENetworkedTile extends AEBaseTile implements IInWorldGridNodeHost {
    private final ManagedGridNode mainNode = new ManagedGridNode(this);

    public IManagedGridNode getMainNode() {
        return this.mainNode;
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
            this.mainNode.setExposedOnSides(this.getGridConnectableSides(this.getOrientation()));
            this.mainNode.create(this.field_145850_b, this.func_174877_v());
        }
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        super.onOrientationChanged(orientation);
        this.mainNode.setExposedOnSides(this.getGridConnectableSides(orientation));
    }

    /** invalidate: the tile left its world, so its node leaves the grid. */
    @Override
    public void func_145843_s() {
        super.func_145843_s();
        this.mainNode.destroy();
    }
}
