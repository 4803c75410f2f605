/*
 * Defines a block tied to TileSpatialAnchor that shows a POWERED flag in its block state and opens
 * the SPATIAL_ANCHOR GUI when used. POWERED is forced to false whenever a state is rebuilt from
 * metadata. Its real value comes only from updateBlockStateFromTileEntity, which copies the tile's
 * isActive().
 */
package ae2.block.spatial;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.spatial.TileSpatialAnchor;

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

public class SpatialAnchorBlock extends AEBaseTileBlock<TileSpatialAnchor> {

    public static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");

    public SpatialAnchorBlock() {
        super(Material.field_151573_f);
        func_149711_c(2.2F);
        func_149752_b(11);
        setTileEntity(TileSpatialAnchor.class);
        // The default state starts unpowered, so a freshly placed block looks inactive until the
        // tile entity reports otherwise.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(POWERED, false));
    }

    @NotNull
    @Override
    protected BlockStateContainer func_180661_e() {
        // POWERED must be declared here, because Minecraft's block state code throws when a state
        // sets a property its container does not hold.
        return createBlockState(POWERED);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return super.func_176201_c(state);
    }

    // The powered flag is not stored in metadata; it is taken from the tile entity instead
    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        return super.func_176203_a(meta).func_177226_a(POWERED, false);
    }

    @Override
    protected IBlockState updateBlockStateFromTileEntity(IBlockState currentState, TileSpatialAnchor tileEntity) {
        // Example: after a reload the metadata path yields POWERED false, and a tile whose
        // isActive() returns true flips it back to true here.
        return currentState.func_177226_a(POWERED, tileEntity.isActive());
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, @NotNull EnumHand hand,
                                  EnumFacing facing, float hitX, float hitY, float hitZ) {
        // A true result from the inherited handler means the click was already consumed, so no GUI
        // is opened.
        if (super.func_180639_a(world, pos, state, player, hand, facing, hitX, hitY, hitZ)) {
            return true;
        }

        final var tile = getTileEntity(world, pos);
        if (tile != null) {
            // The GUI opens only when field_72995_K is false. True is still returned in both
            // cases, so the click counts as handled. Without a tile entity, false passes the click
            // on.
            if (!world.field_72995_K) {
                GuiOpener.openGui(player, GuiIds.GuiKey.SPATIAL_ANCHOR, tile);
            }
            return true;
        }
        return false;
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.full();
    }
}
