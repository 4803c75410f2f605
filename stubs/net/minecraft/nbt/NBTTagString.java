// Stand-in for Minecraft 1.12.2's NBTTagString (host stand-in, written from the mod's calls): one
// string value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class NBTTagString extends NBTBase {
    private String data;

    public NBTTagString() {
        this("");
    }

    public NBTTagString(String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        output.writeUTF(this.data);
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(288);
        this.data = input.readUTF();
        tracker.func_152450_a(16L * this.data.length());
    }

    @Override
    public byte func_74732_a() {
        return 8;
    }

    /** getString */
    public String func_150285_a_() {
        return this.data;
    }

    @Override
    public NBTTagString func_74737_b() {
        return new NBTTagString(this.data);
    }

    @Override
    public boolean func_82582_d() {
        return this.data.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagString t && t.data.equals(this.data);
    }

    @Override
    public int hashCode() {
        // The host XORs this hash with the type id 8, so values differ from the host's.
        return this.data.hashCode();
    }

    @Override
    public String toString() {
        return quote(this.data);
    }
}
