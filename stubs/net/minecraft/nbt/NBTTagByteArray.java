// Stand-in for Minecraft 1.12.2's NBTTagByteArray (host stand-in, written from the mod's calls): a byte array.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {
    private byte[] data;

    public NBTTagByteArray(byte[] data) {
        this.data = data;
    }

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (byte value : this.data) {
            output.writeByte(value);
        }
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(192);
        int length = input.readInt();
        // A negative length is refused with an IOException; Minecraft's reader has no such check
        // and fails when it allocates the array.
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
        tracker.func_152450_a(8L * length);
        this.data = new byte[length];
        for (int i = 0; i < length; i++) {
            this.data[i] = input.readByte();
        }
    }

    @Override
    public byte func_74732_a() {
        return 7;
    }

    @Override
    public NBTTagByteArray func_74737_b() {
        return new NBTTagByteArray(this.data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagByteArray t && Arrays.equals(t.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        var sb = new StringBuilder("[B;");
        for (int i = 0; i < this.data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(this.data[i]);
        }
        return sb.append(']').toString();
    }
}
