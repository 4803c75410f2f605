package ae2.core.gui.locator;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Where a screen's host is, in a form both sides can find it again by: a tile's position.
 */
public record GuiHostLocator(BlockPos pos) {
    /** The host in the given side's world, or null when there is none. */
    @Nullable
    public TileEntity locate(World world) {
        return world.func_175625_s(this.pos);
    }
}
