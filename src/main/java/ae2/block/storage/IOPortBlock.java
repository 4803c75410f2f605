/*
 * Defines the block for TileIOPort, with a POWERED flag that is stored in metadata and refreshed
 * from the tile's isActive(). State encoding adds 8 to the inherited metadata when powered and
 * reads that bit back when decoding. func_189540_a forwards to the tile's updateRedstoneState
 * after the inherited handling. Using the block opens the IO_PORT GUI unless the inherited handler
 * has already handled the click.
 */
package ae2.block.storage;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.storage.TileIOPort;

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

public class IOPortBlock extends AEBaseTileBlock<TileIOPort> {

    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");

    public IOPortBlock() {
        super(Material.field_151573_f);
        func_149711_c(2.2F);
        func_149752_b(11);
        setTileEntity(TileIOPort.class);
        // Blocks begin unpowered; the tile sync below is what sets POWERED to true.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(POWERED, false));
    }

    @NotNull
    @Override
    protected BlockStateContainer func_180661_e() {
        // Without POWERED in this container, every call that sets POWERED would throw.
        return createBlockState(POWERED);
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.full();
    }

    // Bit 8 of the metadata holds the powered flag
    @Override
    public int func_176201_c(IBlockState state) {
        // Example: super value 3 with POWERED true encodes to 11, and with POWERED false stays 3.
        return super.func_176201_c(state) | (state.func_177229_b(POWERED) ? 8 : 0);
    }

    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        // Meta 11 decodes to powered because 11 & 8 == 8, while meta 3 decodes to unpowered.
        return super.func_176203_a(meta).func_177226_a(POWERED, (meta & 8) == 8);
    }

    @Override
    protected IBlockState updateBlockStateFromTileEntity(IBlockState currentState, TileIOPort tileEntity) {
        // Metadata may be stale after a reload, so the tile's isActive() is the value that wins
        // here.
        return currentState.func_177226_a(POWERED, tileEntity.isActive());
    }

    @Override
    public void func_189540_a(@NotNull IBlockState state, @NotNull World world, @NotNull BlockPos pos, @NotNull Block blockIn, @NotNull BlockPos fromPos) {
        super.func_189540_a(state, world, pos, blockIn, fromPos);

        final TileIOPort te = getTileEntity(world, pos);
        if (te != null) {
            // A missing tile entity is skipped, so a change that arrives before the tile exists
            // does nothing.
            te.updateRedstoneState();
        }
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, @NotNull EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (super.func_180639_a(world, pos, state, player, hand, facing, hitX, hitY, hitZ)) {
            return true;
        }

        final var tile = getTileEntity(world, pos);
        if (tile != null) {
            // The GUI opens only when field_72995_K is false. True is returned either way once a
            // tile exists, and false only when there is none.
            if (!world.field_72995_K) {
                GuiOpener.openGui(player, GuiIds.GuiKey.IO_PORT, tile);
            }
            return true;
        }
        return false;
    }
}
