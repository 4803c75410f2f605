package ae2.tile.spatial;

import ae2.tile.grid.AENetworkedTile;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The tile of a port that works on a redstone signal. It is active while its node is, which its
 * block shows, and it keeps the redstone level it last read, saved so that a signal that was
 * already on before a reload is not taken for a new one.
 */
public class TileSpatialIOPort extends AENetworkedTile {
    private boolean redstonePowered;

    @Override
    public void onReady() {
        super.onReady();
        this.updateRedstoneState();
    }

    /** Reads the redstone signal at the block again, after a neighbour changed. */
    public void updateRedstoneState() {
        if (this.field_145850_b == null) {
            return;
        }
        boolean powered = this.field_145850_b.func_175640_z(this.func_174877_v());
        if (powered != this.redstonePowered) {
            this.redstonePowered = powered;
            this.saveChanges();
        }
    }

    @Override
    public void loadTag(NBTTagCompound tag) {
        super.loadTag(tag);
        this.redstonePowered = tag.func_74767_n("redstonePowered");
    }

    @Override
    public void saveAdditional(NBTTagCompound tag) {
        super.saveAdditional(tag);
        tag.func_74757_a("redstonePowered", this.redstonePowered);
    }
}
