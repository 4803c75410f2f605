// Stand-in for Minecraft 1.12.2's TileEntity (host stand-in, written from the mod's calls).
package net.minecraft.tileentity;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntity {
    /** world */
    protected World field_145850_b;
    /** pos */
    protected BlockPos field_174879_c = new BlockPos(0, 0, 0);

    /** getWorld */
    public World func_145831_w() {
        return this.field_145850_b;
    }

    /** setWorld */
    public void func_145834_a(World world) {
        this.field_145850_b = world;
    }

    /** getPos */
    public BlockPos func_174877_v() {
        return this.field_174879_c;
    }

    /** setPos */
    public void func_174878_a(BlockPos pos) {
        this.field_174879_c = pos.func_185334_h();
    }
}
