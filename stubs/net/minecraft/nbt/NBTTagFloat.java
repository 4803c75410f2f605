// Stand-in for Minecraft 1.12.2's NBTTagFloat (host stand-in, written from the mod's calls): one float value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTPrimitive {
    private float data;

    public NBTTagFloat(float data) {
        this.data = data;
    }

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        output.writeFloat(this.data);
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(96);
        this.data = input.readFloat();
    }

    @Override
    public byte func_74732_a() {
        return 5;
    }

    @Override
    public NBTTagFloat func_74737_b() {
        return new NBTTagFloat(this.data);
    }

    @Override
    public long func_150291_c() {
        return (long) Math.floor(this.data);
    }

    @Override
    public int func_150287_d() {
        return (int) Math.floor(this.data);
    }

    @Override
    public short func_150289_e() {
        return (short) Math.floor(this.data);
    }

    @Override
    public byte func_150290_f() {
        return (byte) Math.floor(this.data);
    }

    @Override
    public double func_150286_g() {
        return this.data;
    }

    @Override
    public float func_150288_h() {
        return this.data;
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare makes NaN equal to itself and 0.0f unequal to -0.0f, while the host
        // compares with ==, which gives the opposite in both cases.
        return o instanceof NBTTagFloat t && Float.compare(t.data, this.data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(this.data);
    }

    @Override
    public String toString() {
        return this.data + "f";
    }
}
