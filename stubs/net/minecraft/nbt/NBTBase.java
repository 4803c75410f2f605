// Stand-in for Minecraft 1.12.2's NBTBase (host stand-in, written from the mod's calls): the base
// of the NBT tag types, with the type id, the binary payload form, copy, equality and a text form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    /** Writes the payload (no type byte, no name). */
    abstract void func_74734_a(DataOutput output) throws IOException;

    /** Reads the payload; depth guards nesting, the tracker the size. */
    abstract void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException;

    /** getId */
    public abstract byte func_74732_a();

    /** copy */
    public abstract NBTBase func_74737_b();

    /** hasNoTags (the empty check of compounds and lists; other tags are never empty) */
    public boolean func_82582_d() {
        return false;
    }

    /** createNewByType */
    static NBTBase create(byte id) throws IOException {
        return switch (id) {
            case 0 -> new NBTTagEnd();
            case 1 -> new NBTTagByte((byte) 0);
            case 2 -> new NBTTagShort((short) 0);
            case 3 -> new NBTTagInt(0);
            case 4 -> new NBTTagLong(0);
            case 5 -> new NBTTagFloat(0);
            case 6 -> new NBTTagDouble(0);
            case 7 -> new NBTTagByteArray(new byte[0]);
            case 8 -> new NBTTagString("");
            case 9 -> new NBTTagList();
            case 10 -> new NBTTagCompound();
            case 11 -> new NBTTagIntArray(new int[0]);
            case 12 -> new NBTTagLongArray(new long[0]);
            // An unknown id throws here; Minecraft's createNewByType returns null.
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }

    static String quote(String s) {
        var sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
