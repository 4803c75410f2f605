/*
 * Finds the facing between two block positions by comparing their coordinate difference with each
 * facing's offsets.
 */
package ae2.api.networking.extensions;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for grid-connected block logic.
 */
public final class GridLogicExtensions {
    private GridLogicExtensions() {
    }

    /**
     * The side of self that faces neighbor, or null when the two positions do not share a face.
     */
    @Nullable
    public static EnumFacing getNeighborSide(BlockPos self, BlockPos neighbor) {
        // For example, self at 0,64,0 and neighbor at 0,65,0 give a difference of 0,1,0, which
        // only UP matches. A diagonal or distant neighbor matches no facing and gives null, and so
        // does an identical position.
        int dx = neighbor.func_177958_n() - self.func_177958_n();
        int dy = neighbor.func_177956_o() - self.func_177956_o();
        int dz = neighbor.func_177952_p() - self.func_177952_p();
        for (EnumFacing side : EnumFacing.values()) {
            if (side.func_82601_c() == dx && side.func_96559_d() == dy && side.func_82599_e() == dz) {
                return side;
            }
        }
        return null;
    }
}
