// Stand-in for Minecraft 1.12.2's BlockPos (host stand-in, written from the mod's calls): an
// immutable block position.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int func_177958_n() {
        return this.x;
    }

    /** getY */
    public int func_177956_o() {
        return this.y;
    }

    /** getZ */
    public int func_177952_p() {
        return this.z;
    }

    /** add */
    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return new BlockPos(this.x + dx, this.y + dy, this.z + dz);
    }

    /** offset: the position next to this one on the given side */
    public BlockPos func_177972_a(EnumFacing facing) {
        return this.func_177982_a(facing.func_82601_c(), facing.func_96559_d(), facing.func_82599_e());
    }

    /** toImmutable */
    public BlockPos func_185334_h() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == this.x && p.y == this.y && p.z == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }
}
