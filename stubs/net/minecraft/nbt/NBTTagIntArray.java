// Stand-in for Minecraft 1.12.2's NBTTagIntArray (host stand-in, written from the mod's calls): an int array.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {
    private int[] data;

    public NBTTagIntArray(int[] data) {
        this.data = data;
    }

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (int value : this.data) {
            output.writeInt(value);
        }
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(192);
        int length = input.readInt();
        // The host has no such check: it passes the int product 32 * length to the tracker and
        // then throws NegativeArraySizeException when it creates the array.
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
        tracker.func_152450_a(32L * length);
        this.data = new int[length];
        for (int i = 0; i < length; i++) {
            this.data[i] = input.readInt();
        }
    }

    @Override
    public byte func_74732_a() {
        return 11;
    }

    /** the array itself (not a copy, as the host hands it out) */
    public int[] func_150302_c() {
        return this.data;
    }

    @Override
    public NBTTagIntArray func_74737_b() {
        return new NBTTagIntArray(this.data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagIntArray t && Arrays.equals(t.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        var sb = new StringBuilder("[I;");
        for (int i = 0; i < this.data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(this.data[i]);
        }
        return sb.append(']').toString();
    }
}
