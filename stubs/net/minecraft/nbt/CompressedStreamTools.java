// Stand-in for Minecraft 1.12.2's CompressedStreamTools (host stand-in, written from the mod's
// calls): the binary NBT form, a root compound named "" after its type byte.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CompressedStreamTools {
    /** write */
    public static void func_74800_a(NBTTagCompound compound, DataOutput output) throws IOException {
        output.writeByte(compound.func_74732_a());
        output.writeUTF("");
        compound.func_74734_a(output);
    }

    /** read: with a size tracker; the root must be a compound */
    public static NBTTagCompound func_152456_a(DataInput input, NBTSizeTracker tracker) throws IOException {
        byte type = input.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        var compound = new NBTTagCompound();
        compound.func_152446_a(input, 0, tracker);
        return compound;
    }
}
