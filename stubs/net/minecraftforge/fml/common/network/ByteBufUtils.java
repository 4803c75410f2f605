// Stand-in for Forge 1.12.2's ByteBufUtils (host stand-in, written from the mod's calls): strings as
// a varint length and UTF-8 bytes, compounds and item stacks in NBT's binary form.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

public final class ByteBufUtils {
    /** The most bytes a read string may take, as the host allows. */
    private static final int MAX_STRING_BYTES = 32767 * 4;

    private ByteBufUtils() {
    }

    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        new PacketBuffer(to).func_150787_b(bytes.length);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int length = new PacketBuffer(from).func_150792_a();
        if (length < 0 || length > MAX_STRING_BYTES || length > from.readableBytes()) {
            throw new IllegalArgumentException("Bad string length " + length);
        }
        String result = from.toString(from.readerIndex(), length, StandardCharsets.UTF_8);
        from.skipBytes(length);
        return result;
    }

    /** A compound, or a single zero byte for null. */
    public static void writeTag(ByteBuf to, NBTTagCompound tag) {
        if (tag == null) {
            to.writeByte(0);
            return;
        }
        new PacketBuffer(to).func_150786_a(tag);
    }

    public static NBTTagCompound readTag(ByteBuf from) {
        if (from.getByte(from.readerIndex()) == 0) {
            from.readByte();
            return null;
        }
        try {
            return new PacketBuffer(from).func_150793_b();
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad compound", e);
        }
    }

    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        // Stacks go as their NBT compound here; Forge writes them through PacketBuffer's item
        // stack form, so the bytes differ.
        writeTag(to, stack.func_190926_b() ? null : stack.func_77955_b(new NBTTagCompound()));
    }

    public static ItemStack readItemStack(ByteBuf from) {
        NBTTagCompound tag = readTag(from);
        return tag == null ? ItemStack.field_190927_a : new ItemStack(tag);
    }
}
