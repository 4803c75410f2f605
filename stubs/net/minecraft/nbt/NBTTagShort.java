// Stand-in for Minecraft 1.12.2's NBTTagShort (host stand-in, written from the mod's calls): one short value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagShort extends NBTPrimitive {
    private short data;

    public NBTTagShort(short data) {
        this.data = data;
    }

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        output.writeShort(this.data);
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(80);
        this.data = input.readShort();
    }

    @Override
    public byte func_74732_a() {
        return 2;
    }

    @Override
    public NBTTagShort func_74737_b() {
        return new NBTTagShort(this.data);
    }

    @Override
    public long func_150291_c() {
        return this.data;
    }

    @Override
    public int func_150287_d() {
        return this.data;
    }

    @Override
    public short func_150289_e() {
        return this.data;
    }

    @Override
    public byte func_150290_f() {
        return (byte) this.data;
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
        return o instanceof NBTTagShort t && t.data == this.data;
    }

    @Override
    public int hashCode() {
        // The host XORs the value with the type id 2, so this hash differs from the host's.
        return this.data;
    }

    @Override
    public String toString() {
        return this.data + "s";
    }
}
