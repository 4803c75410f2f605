// Stand-in for Minecraft 1.12.2's NBTTagEnd (host stand-in, written from the mod's calls): the end
// marker of a compound, and the element type of an empty list.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;

public class NBTTagEnd extends NBTBase {
    @Override
    void func_74734_a(DataOutput output) {
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) {
        tracker.func_152450_a(64);
    }

    @Override
    public byte func_74732_a() {
        return 0;
    }

    @Override
    public NBTTagEnd func_74737_b() {
        return new NBTTagEnd();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagEnd;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "END";
    }
}
