// Stand-in for Minecraft 1.12.2's PacketBuffer (host stand-in, written from the mod's calls): a
// ByteBuf that passes every call to the buffer it wraps (indices included), plus the host's
// varints (seven bits a byte, low groups first, the high bit set while more follow) and NBT
// compounds.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

public class PacketBuffer extends ByteBuf {
    private final ByteBuf buf;

    public PacketBuffer(ByteBuf wrapped) {
        this.buf = wrapped;
    }

    /** Calls that answer the wrapped buffer itself answer this one, so chains stay on it. */
    private ByteBuf self(ByteBuf result) {
        return result == this.buf ? this : result;
    }

    /** readVarInt: at most five bytes */
    public int func_150792_a() {
        int result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return result;
    }

    /** writeVarInt */
    public PacketBuffer func_150787_b(int input) {
        while ((input & -128) != 0) {
            writeByte(input & 0x7F | 0x80);
            input >>>= 7;
        }
        writeByte(input);
        return this;
    }

    /** readVarLong */
    public long func_179260_f() {
        long result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 0x80) != 0);
        return result;
    }

    /** writeVarLong */
    public PacketBuffer func_179254_b(long input) {
        while ((input & -128L) != 0) {
            writeByte((int) (input & 0x7F) | 0x80);
            input >>>= 7;
        }
        writeByte((int) input);
        return this;
    }

    /** writeCompoundTag, in the binary NBT form */
    public PacketBuffer func_150786_a(NBTTagCompound tag) {
        try {
            CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readCompoundTag, bounded to 2 MiB as the host reads them */
    public NBTTagCompound func_150793_b() throws IOException {
        return CompressedStreamTools.func_152456_a(new ByteBufInputStream(this), new NBTSizeTracker(2097152L));
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return this.buf.alloc();
    }

    @Override
    public byte[] array() {
        return this.buf.array();
    }

    @Override
    public int arrayOffset() {
        return this.buf.arrayOffset();
    }

    @Override
    public ByteBuf asByteBuf() {
        return self(this.buf.asByteBuf());
    }

    @Override
    public ByteBuf asReadOnly() {
        return self(this.buf.asReadOnly());
    }

    @Override
    public int bytesBefore(byte a0) {
        return this.buf.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return this.buf.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return this.buf.bytesBefore(a0, a1, a2);
    }

    @Override
    public int capacity() {
        return this.buf.capacity();
    }

    @Override
    public ByteBuf capacity(int a0) {
        return self(this.buf.capacity(a0));
    }

    @Override
    public ByteBuf clear() {
        return self(this.buf.clear());
    }

    @Override
    public int compareTo(ByteBuf a0) {
        return this.buf.compareTo(a0);
    }

    @Override
    public ByteBuf copy() {
        return self(this.buf.copy());
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        return self(this.buf.copy(a0, a1));
    }

    @Override
    public ByteBuf discardReadBytes() {
        return self(this.buf.discardReadBytes());
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        return self(this.buf.discardSomeReadBytes());
    }

    @Override
    public ByteBuf duplicate() {
        return self(this.buf.duplicate());
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return this.buf.ensureWritable(a0, a1);
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        return self(this.buf.ensureWritable(a0));
    }

    @Override
    public boolean equals(java.lang.Object a0) {
        return this.buf.equals(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return this.buf.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return this.buf.forEachByte(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return this.buf.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return this.buf.forEachByteDesc(a0);
    }

    @Override
    public boolean getBoolean(int a0) {
        return this.buf.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return this.buf.getByte(a0);
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        return self(this.buf.getBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        return self(this.buf.getBytes(a0, a1));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        return self(this.buf.getBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        return self(this.buf.getBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) {
        return self(this.buf.getBytes(a0, a1));
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        return self(this.buf.getBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        return self(this.buf.getBytes(a0, a1));
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return this.buf.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return this.buf.getBytes(a0, a1, a2);
    }

    @Override
    public char getChar(int a0) {
        return this.buf.getChar(a0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return this.buf.getCharSequence(a0, a1, a2);
    }

    @Override
    public double getDouble(int a0) {
        return this.buf.getDouble(a0);
    }

    @Override
    public double getDoubleLE(int a0) {
        return this.buf.getDoubleLE(a0);
    }

    @Override
    public float getFloat(int a0) {
        return this.buf.getFloat(a0);
    }

    @Override
    public float getFloatLE(int a0) {
        return this.buf.getFloatLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return this.buf.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return this.buf.getIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return this.buf.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return this.buf.getLongLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return this.buf.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return this.buf.getMediumLE(a0);
    }

    @Override
    public short getShort(int a0) {
        return this.buf.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return this.buf.getShortLE(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return this.buf.getUnsignedByte(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return this.buf.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return this.buf.getUnsignedIntLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return this.buf.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return this.buf.getUnsignedMediumLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return this.buf.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return this.buf.getUnsignedShortLE(a0);
    }

    @Override
    public boolean hasArray() {
        return this.buf.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return this.buf.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return this.buf.hashCode();
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return this.buf.indexOf(a0, a1, a2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return this.buf.internalNioBuffer(a0, a1);
    }

    @Override
    public boolean isContiguous() {
        return this.buf.isContiguous();
    }

    @Override
    public boolean isDirect() {
        return this.buf.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return this.buf.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return this.buf.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return this.buf.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return this.buf.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return this.buf.isWritable(a0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        return self(this.buf.markReaderIndex());
    }

    @Override
    public ByteBuf markWriterIndex() {
        return self(this.buf.markWriterIndex());
    }

    @Override
    public int maxCapacity() {
        return this.buf.maxCapacity();
    }

    @Override
    public int maxFastWritableBytes() {
        return this.buf.maxFastWritableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return this.buf.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return this.buf.memoryAddress();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return this.buf.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return this.buf.nioBuffer(a0, a1);
    }

    @Override
    public int nioBufferCount() {
        return this.buf.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return this.buf.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return this.buf.nioBuffers(a0, a1);
    }

    @Deprecated
    @Override
    public java.nio.ByteOrder order() {
        return this.buf.order();
    }

    @Deprecated
    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return self(this.buf.order(a0));
    }

    @Override
    public boolean readBoolean() {
        return this.buf.readBoolean();
    }

    @Override
    public byte readByte() {
        return this.buf.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        return self(this.buf.readBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        return self(this.buf.readBytes(a0));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        return self(this.buf.readBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) {
        return self(this.buf.readBytes(a0, a1));
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0) {
        return self(this.buf.readBytes(a0));
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        return self(this.buf.readBytes(a0, a1));
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        return self(this.buf.readBytes(a0));
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return this.buf.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(int a0) {
        return self(this.buf.readBytes(a0));
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return this.buf.readBytes(a0, a1);
    }

    @Override
    public char readChar() {
        return this.buf.readChar();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return this.buf.readCharSequence(a0, a1);
    }

    @Override
    public double readDouble() {
        return this.buf.readDouble();
    }

    @Override
    public double readDoubleLE() {
        return this.buf.readDoubleLE();
    }

    @Override
    public float readFloat() {
        return this.buf.readFloat();
    }

    @Override
    public float readFloatLE() {
        return this.buf.readFloatLE();
    }

    @Override
    public int readInt() {
        return this.buf.readInt();
    }

    @Override
    public int readIntLE() {
        return this.buf.readIntLE();
    }

    @Override
    public long readLong() {
        return this.buf.readLong();
    }

    @Override
    public long readLongLE() {
        return this.buf.readLongLE();
    }

    @Override
    public int readMedium() {
        return this.buf.readMedium();
    }

    @Override
    public int readMediumLE() {
        return this.buf.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return self(this.buf.readRetainedSlice(a0));
    }

    @Override
    public short readShort() {
        return this.buf.readShort();
    }

    @Override
    public short readShortLE() {
        return this.buf.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int a0) {
        return self(this.buf.readSlice(a0));
    }

    @Override
    public short readUnsignedByte() {
        return this.buf.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return this.buf.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return this.buf.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return this.buf.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return this.buf.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return this.buf.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return this.buf.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return this.buf.readableBytes();
    }

    @Override
    public int readerIndex() {
        return this.buf.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        return self(this.buf.readerIndex(a0));
    }

    @Override
    public int refCnt() {
        return this.buf.refCnt();
    }

    @Override
    public boolean release() {
        return this.buf.release();
    }

    @Override
    public boolean release(int a0) {
        return this.buf.release(a0);
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return self(this.buf.resetReaderIndex());
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return self(this.buf.resetWriterIndex());
    }

    @Override
    public ByteBuf retain() {
        return self(this.buf.retain());
    }

    @Override
    public ByteBuf retain(int a0) {
        return self(this.buf.retain(a0));
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return self(this.buf.retainedDuplicate());
    }

    @Override
    public ByteBuf retainedSlice() {
        return self(this.buf.retainedSlice());
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        return self(this.buf.retainedSlice(a0, a1));
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        return self(this.buf.setBoolean(a0, a1));
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        return self(this.buf.setByte(a0, a1));
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        return self(this.buf.setBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        return self(this.buf.setBytes(a0, a1));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        return self(this.buf.setBytes(a0, a1, a2, a3));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        return self(this.buf.setBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) {
        return self(this.buf.setBytes(a0, a1));
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return this.buf.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        return self(this.buf.setBytes(a0, a1));
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return this.buf.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return this.buf.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        return self(this.buf.setChar(a0, a1));
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return this.buf.setCharSequence(a0, a1, a2);
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        return self(this.buf.setDouble(a0, a1));
    }

    @Override
    public ByteBuf setDoubleLE(int a0, double a1) {
        return self(this.buf.setDoubleLE(a0, a1));
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        return self(this.buf.setFloat(a0, a1));
    }

    @Override
    public ByteBuf setFloatLE(int a0, float a1) {
        return self(this.buf.setFloatLE(a0, a1));
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        return self(this.buf.setIndex(a0, a1));
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        return self(this.buf.setInt(a0, a1));
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        return self(this.buf.setIntLE(a0, a1));
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        return self(this.buf.setLong(a0, a1));
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        return self(this.buf.setLongLE(a0, a1));
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        return self(this.buf.setMedium(a0, a1));
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        return self(this.buf.setMediumLE(a0, a1));
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        return self(this.buf.setShort(a0, a1));
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        return self(this.buf.setShortLE(a0, a1));
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        return self(this.buf.setZero(a0, a1));
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        return self(this.buf.skipBytes(a0));
    }

    @Override
    public ByteBuf slice() {
        return self(this.buf.slice());
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        return self(this.buf.slice(a0, a1));
    }

    @Override
    public java.lang.String toString() {
        return this.buf.toString();
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return this.buf.toString(a0);
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return this.buf.toString(a0, a1, a2);
    }

    @Override
    public ByteBuf touch() {
        return self(this.buf.touch());
    }

    @Override
    public ByteBuf touch(java.lang.Object a0) {
        return self(this.buf.touch(a0));
    }

    @Override
    public ByteBuf unwrap() {
        return self(this.buf.unwrap());
    }

    @Override
    public int writableBytes() {
        return this.buf.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        return self(this.buf.writeBoolean(a0));
    }

    @Override
    public ByteBuf writeByte(int a0) {
        return self(this.buf.writeByte(a0));
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        return self(this.buf.writeBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        return self(this.buf.writeBytes(a0));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        return self(this.buf.writeBytes(a0, a1, a2));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) {
        return self(this.buf.writeBytes(a0, a1));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0) {
        return self(this.buf.writeBytes(a0));
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return this.buf.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        return self(this.buf.writeBytes(a0));
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return this.buf.writeBytes(a0, a1, a2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return this.buf.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeChar(int a0) {
        return self(this.buf.writeChar(a0));
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return this.buf.writeCharSequence(a0, a1);
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        return self(this.buf.writeDouble(a0));
    }

    @Override
    public ByteBuf writeDoubleLE(double a0) {
        return self(this.buf.writeDoubleLE(a0));
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        return self(this.buf.writeFloat(a0));
    }

    @Override
    public ByteBuf writeFloatLE(float a0) {
        return self(this.buf.writeFloatLE(a0));
    }

    @Override
    public ByteBuf writeInt(int a0) {
        return self(this.buf.writeInt(a0));
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        return self(this.buf.writeIntLE(a0));
    }

    @Override
    public ByteBuf writeLong(long a0) {
        return self(this.buf.writeLong(a0));
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        return self(this.buf.writeLongLE(a0));
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        return self(this.buf.writeMedium(a0));
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        return self(this.buf.writeMediumLE(a0));
    }

    @Override
    public ByteBuf writeShort(int a0) {
        return self(this.buf.writeShort(a0));
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        return self(this.buf.writeShortLE(a0));
    }

    @Override
    public ByteBuf writeZero(int a0) {
        return self(this.buf.writeZero(a0));
    }

    @Override
    public int writerIndex() {
        return this.buf.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        return self(this.buf.writerIndex(a0));
    }
}
