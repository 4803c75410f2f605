/*
 * Pairs a world with a block position; every constructor funnels into the compact one, which
 * rejects nulls and passes the position through func_185334_h. Equality uses World.equals and
 * BlockPos.equals, while isInWorld compares the world by reference. toString prints "x,y,z in "
 * followed by a value taken from the world's field_73011_w.
 */
package ae2.api.util;

import java.util.Objects;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

/**
 * @param level World
 * @param pos   Position
 */
public record DimensionalBlockPos(World level, BlockPos pos) {
    public DimensionalBlockPos(DimensionalBlockPos other) {
        // Going through the canonical constructor means the copied position is normalized again.
        this(other.level(), other.pos);
    }

    public DimensionalBlockPos(TileEntity be) {
        this(be.func_145831_w(), be.func_174877_v());
    }

    public DimensionalBlockPos {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // tl;dr: make sure others don't hold on to a BlockPos reference
        pos = pos.func_185334_h();
    }

    public DimensionalBlockPos(World level, int x, int y, int z) {
        this(level, new BlockPos(x, y, z));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Records are final, so this getClass check behaves like an instanceof check.
        if (o == null || getClass() != o.getClass()) return false;
        DimensionalBlockPos that = (DimensionalBlockPos) o;
        return this.level.equals(that.level) && this.pos.equals(that.pos);
    }

    @NotNull
    @Override
    public String toString() {
        return this.pos.func_177958_n() + "," + this.pos.func_177956_o() + "," + this.pos.func_177952_p() + " in "
                + this.level().field_73011_w.func_186058_p();
    }

    /**
     * Checks if this coordinate is in the specified world.
     */
    public boolean isInWorld(World level) {
        // This is a reference comparison, whereas equals() calls World.equals.
        return this.level == level;
    }
}
