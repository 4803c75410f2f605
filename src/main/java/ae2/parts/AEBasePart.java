package ae2.parts;

import net.minecraft.tileentity.TileEntity;

/**
 * A part that sits on a side of a host tile (a cable bus).
 */
public abstract class AEBasePart {
    /** The tile the part sits on. */
    public abstract TileEntity getTileEntity();
}
