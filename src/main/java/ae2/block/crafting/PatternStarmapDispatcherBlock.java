/*
 * Opaque, full-size iron block that hosts the pattern starmap dispatcher tile entity and may face
 * any direction. A right-click that the base class does not handle opens the dispatcher GUI, but
 * only on the server.
 */
package ae2.block.crafting;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class PatternStarmapDispatcherBlock extends AEBaseTileBlock<TilePatternStarmapDispatcher> {

    public PatternStarmapDispatcherBlock() {
        super(Material.field_151573_f);
        this.setOpaque();
        this.setFullSize();
        this.func_149711_c(2.2F);
        this.func_149752_b(11.0f);
        this.setTileEntity(TilePatternStarmapDispatcher.class);
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        // Returns the full orientation strategy instead of relying on the base class's default.
        return OrientationStrategies.full();
    }

    @Override
    public boolean func_180639_a(World w, BlockPos pos, IBlockState state, EntityPlayer p, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Base-class handling wins; only an unhandled click reaches the GUI path.
        if (super.func_180639_a(w, pos, state, p, hand, side, hitX, hitY, hitZ)) {
            return true;
        }
        TilePatternStarmapDispatcher dispatcher = this.getTileEntity(w, pos);
        if (dispatcher == null) {
            return false;
        }
        // The GUI opens only on the server, while true is returned on both sides so the client
        // also treats the click as consumed. With no tile entity at the position the click falls
        // through as unhandled.
        if (!w.field_72995_K) {
            GuiOpener.openGui(p, GuiIds.GuiKey.PATTERN_STARMAP_DISPATCHER, dispatcher);
        }
        return true;
    }
}
