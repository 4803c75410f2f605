/*
 * Requester block with a tile entity and one boolean ACTIVE state that mirrors the tile's isActive
 * and is stored in metadata as 0 or 1. It may face any direction through the full orientation
 * strategy. A right-click that the base class does not handle opens the requester GUI on the
 * server and counts as handled on both sides.
 */
package ae2.block.crafting;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.block.AEBaseTileBlock;
import ae2.container.GuiIds;
import ae2.core.gui.GuiOpener;
import ae2.tile.crafting.TileRequester;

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

public class RequesterBlock extends AEBaseTileBlock<TileRequester> {

    /**
     * Visible flag copied from the tile entity so models can show whether the requester is active.
     */
    public static final PropertyBool ACTIVE = PropertyBool.func_177716_a("active");

    public RequesterBlock() {
        super(Material.field_151573_f);
        this.func_149711_c(2.2F);
        this.func_149752_b(11.0f);
        setTileEntity(TileRequester.class);

        // New blocks start inactive until the tile entity reports otherwise.
        this.func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a(ACTIVE, Boolean.FALSE));
    }

    @Override
    @NotNull
    protected BlockStateContainer func_180661_e() {
        return createBlockState(ACTIVE);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Active maps to meta 1, inactive to 0; the decoder below reads any nonzero value as
        // active.
        return state.func_177229_b(ACTIVE) ? 1 : 0;
    }

    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        return this.func_176223_P().func_177226_a(ACTIVE, meta != 0);
    }

    @Override
    protected IBlockState updateBlockStateFromTileEntity(IBlockState currentState, TileRequester tileEntity) {
        // Only ACTIVE is overwritten, so any other properties on the current state carry through
        // unchanged.
        return currentState.func_177226_a(ACTIVE, tileEntity.isActive());
    }

    @Override
    public boolean func_180639_a(World w, BlockPos pos, IBlockState state, EntityPlayer p, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Base-class click handling runs first; the GUI is the fallback.
        if (super.func_180639_a(w, pos, state, p, hand, side, hitX, hitY, hitZ)) {
            return true;
        }

        var tg = this.getTileEntity(w, pos);
        if (tg == null) {
            return false;
        }

        // The GUI is opened server-side only, but true is still returned on the client so the
        // click is not passed on. A missing tile entity leaves the click unhandled.
        if (!w.field_72995_K) {
            GuiOpener.openGui(p, GuiIds.GuiKey.REQUESTER, tg);
        }

        return true;
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        // Returns the full orientation strategy rather than the base class default.
        return OrientationStrategies.full();
    }

}
