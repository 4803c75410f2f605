/*
 * Defines a block tied to TileSpatialIOPort whose POWERED flag is kept in metadata and also synced
 * from the tile. The flag is packed into metadata as the value 8 and read back from it.
 * updateBlockStateFromTileEntity sets it from the tile's isActive(), and func_189540_a makes the
 * tile re-read its redstone state. Using the block opens the SPATIAL_IO_PORT GUI unless the
 * inherited handler claims the click.
 */
package ae2.block.spatial;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.spatial.TileSpatialIOPort;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public class SpatialIOPortBlock extends AEBaseTileBlock<TileSpatialIOPort> {

    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");

    public SpatialIOPortBlock() {
        super(Material.field_151573_f);
        func_149711_c(2.2F);
        func_149752_b(11);
        setTileEntity(TileSpatialIOPort.class);
        // New blocks start with POWERED false until the tile entity state is applied.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(POWERED, false));
    }

    @NotNull
    @Override
    protected BlockStateContainer func_180661_e() {
        // Registering POWERED here is what allows the metadata and tile sync methods to set it
        // without an exception.
        return createBlockState(POWERED);
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.full();
    }

    // Bit 8 of the metadata holds the powered flag
    @Override
    public int func_176201_c(IBlockState state) {
        // Example: if super gives 5 and POWERED is true, the result is 5 | 8 = 13. This encoding
        // only stays unambiguous while super's value never uses 8 itself.
        return super.func_176201_c(state) | (state.func_177229_b(POWERED) ? 8 : 0);
    }

    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        // Decoding mirrors the encoding: 13 & 8 == 8 gives true, while 5 & 8 == 0 gives false.
        return super.func_176203_a(meta).func_177226_a(POWERED, (meta & 8) == 8);
    }

    @Override
    protected IBlockState updateBlockStateFromTileEntity(IBlockState currentState, TileSpatialIOPort tileEntity) {
        // The tile's isActive() overrides whatever the metadata said, so the two are reconciled
        // whenever this runs.
        return currentState.func_177226_a(POWERED, tileEntity.isActive());
    }

    @Override
    public void func_189540_a(@NotNull IBlockState state, @NotNull World world, @NotNull BlockPos pos, @NotNull Block blockIn,
                               @NotNull BlockPos fromPos) {
        // The inherited handling runs first. Only then is the tile told to recheck redstone, and a
        // position with no tile entity is skipped.
        super.func_189540_a(state, world, pos, blockIn, fromPos);

        final TileSpatialIOPort te = getTileEntity(world, pos);
        if (te != null) {
            te.updateRedstoneState();
        }
    }

   @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, @NotNull EnumHand hand,
                                  EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Returning early keeps the GUI from opening when the inherited handler already consumed
        // the click.
        if (super.func_180639_a(world, pos, state, player, hand, facing, hitX, hitY, hitZ)) {
            return true;
        }

        final var tile = getTileEntity(world, pos);
        if (tile != null) {
            // The GUI opens only when field_72995_K is false, yet true is returned in both cases
            // so the click is treated as handled.
            if (!world.field_72995_K) {
                GuiOpener.openGui(player, GuiIds.GuiKey.SPATIAL_IO_PORT, tile);
            }
            return true;
        }
        return false;
    }
}
