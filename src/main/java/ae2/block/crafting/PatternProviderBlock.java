/*
 * Pattern provider block whose state carries a PUSH_DIRECTION, stored in metadata as the enum
 * ordinal. A neighbor change drops the tile logic's target caches and re-reads redstone. It also
 * reports the changed side to the logic on the server. A wrench-capable click on a face changes
 * the push direction through setSide, and any other unhandled click opens the provider GUI on the
 * server. setSide writes the new block state first and then tells the tile, so the tile sees the
 * updated direction.
 */
package ae2.block.crafting;

import ae2.api.networking.extensions.GridLogicExtensions;
import ae2.block.AEBaseTileBlock;
import ae2.core.gui.locator.GuiHostLocators;
import ae2.tile.crafting.TilePatternProvider;
import ae2.util.InteractionUtil;
import ae2.util.Platform;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public class PatternProviderBlock extends AEBaseTileBlock<TilePatternProvider> {

    public static final PropertyEnum<PushDirection> PUSH_DIRECTION = PropertyEnum.func_177709_a("push_direction",
            PushDirection.class);

    /**
     * Cached enum values for meta decoding, so values() is not cloned on every state lookup.
     */
    private static final PushDirection[] PUSH_DIRECTIONS = PushDirection.values();

    public PatternProviderBlock() {
        super(Material.field_151573_f);
        this.func_149711_c(2.2F);
        this.func_149752_b(11.0f);
        setTileEntity(TilePatternProvider.class);

        this.func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a(PUSH_DIRECTION, PushDirection.ALL));
    }

    @Override
    @NotNull
    protected BlockStateContainer func_180661_e() {
        return createBlockState(PUSH_DIRECTION);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // The ordinal doubles as the metadata, so the enum must have at most 16 constants to fit
        // block metadata.
        return state.func_177229_b(PUSH_DIRECTION).ordinal();
    }

    @Override
    @NotNull
    public IBlockState func_176203_a(int meta) {
        // Metadata outside the enum's range falls back to ALL rather than throwing an index error.
        var ordinal = meta >= 0 && meta < PUSH_DIRECTIONS.length ? meta : PushDirection.ALL.ordinal();

        return this.func_176223_P().func_177226_a(PUSH_DIRECTION, PUSH_DIRECTIONS[ordinal]);
    }

    @Override
    public void func_189540_a(@NotNull IBlockState state, @NotNull World world, @NotNull BlockPos pos, @NotNull Block blockIn, @NotNull BlockPos fromPos) {
        super.func_189540_a(state, world, pos, blockIn, fromPos);

        var tileEntity = getTileEntity(world, pos);
        if (tileEntity != null) {
            // Cache invalidation and the redstone re-read run on both sides; only the per-side
            // neighbor callback below is limited to the server.
            tileEntity.getLogic().invalidateTargetCaches();
            tileEntity.getLogic().updateRedstoneState();

            var side = GridLogicExtensions.getNeighborSide(pos, fromPos);
            // A side is reported only when the helper returns one for the neighbor position, and
            // only on the server.
            if (side != null && !world.field_72995_K) {
                tileEntity.getLogic().onNeighborChanged(side);
            }
        }
    }

    @Override
    public boolean func_180639_a(World w, BlockPos pos, IBlockState state, EntityPlayer p, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        if (super.func_180639_a(w, pos, state, p, hand, side, hitX, hitY, hitZ)) {
            return true;
        }

        var tg = this.getTileEntity(w, pos);
        if (tg == null) {
            return false;
        }

        var heldItem = p.func_184586_b(hand);
        // Rotation needs a non-empty held item that the utility accepts as a wrench for this
        // block. The face that was clicked becomes the input to setSide.
        if (!heldItem.func_190926_b() && InteractionUtil.canWrenchRotate(p, heldItem, pos, state)) {
            if (!w.field_72995_K) {
                this.setSide(w, pos, side);
            }

            return true;
        }

        if (!w.field_72995_K) {
            tg.openGui(p, GuiHostLocators.forTile(tg));
        }

        return true;
    }

    /**
     * Chooses the next push direction from the current one and the clicked face. If the face is
     * opposite the current push, the push turns toward the face, so pushing NORTH and clicking
     * SOUTH gives SOUTH. Clicking the face it already pushes toward resets to ALL. With no single
     * direction (pushSide null), it pushes away from the clicked face. Any other face rotates the
     * current direction around that face's axis.
     */
    public void setSide(World w, BlockPos pos, EnumFacing facing) {
        var currentState = w.func_180495_p(pos);
        var pushSide = currentState.func_177229_b(PUSH_DIRECTION)
                .getDirection();
        PushDirection newPushDirection;
        if (pushSide == facing.func_176734_d()) {
            newPushDirection = PushDirection.fromDirection(facing);
        } else if (pushSide == facing) {
            newPushDirection = PushDirection.ALL;
        } else if (pushSide == null) {
            newPushDirection = PushDirection.fromDirection(facing.func_176734_d());
        } else {
            newPushDirection = PushDirection.fromDirection(Platform.rotateAround(pushSide, facing));
        }
        // Flag 3 makes the world both notify neighbors and send the change to clients.
        w.func_180501_a(pos, currentState.func_177226_a(PatternProviderBlock.PUSH_DIRECTION,
                newPushDirection), 3);

        var te = this.getTileEntity(w, pos);
        if (te != null) {
            // Runs after the state write so the tile and its logic work from the new push
            // direction; stale targets from the old direction are dropped first.
            te.getLogic().invalidateTargetCaches();
            te.onPushDirectionChanged();
        }
    }

}
