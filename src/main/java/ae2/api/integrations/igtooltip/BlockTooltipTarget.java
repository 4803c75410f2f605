package ae2.api.integrations.igtooltip;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * Target of a block tooltip render.
 *
 * @param world       Client world.
 * @param pos         Position of the looked at block.
 * @param state       State of the blocks.
 * @param blockEntity An optional block entity associated with this block. During a client sync operation, the block
 * entity asked for here will be the one received from the server. All the other accesses are client-side only. Null if
 * data hasn't been received, or simply if it does not exist.
 */
public record BlockTooltipTarget(World world, BlockPos pos, IBlockState state,
        @Nullable TileEntity blockEntity) {
}
