// Stand-in for Minecraft 1.12.2's PacketBuffer (host stand-in, written from the mod's calls): a
// ByteBuf that passes every call to the buffer it wraps (indices included), plus the host's
// varints (seven bits a byte, low groups first, the high bit set while more follow) and NBT
// compounds.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;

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
        // The host's PacketBuffer returns the wrapped buffer itself from these calls, so a chain
        // there goes on with the inner buffer and loses the PacketBuffer methods.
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
            // A null tag goes straight to the writer in this stub, while the host writes a single
            // 0 byte for null and wraps an IOException in netty's EncoderException.
            CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readCompoundTag, bounded to 2 MiB as the host reads them */
    public NBTTagCompound func_150793_b() throws IOException {
        // The host first reads one byte and returns null when it is 0, which is the form it writes
        // for a null tag, and otherwise resets the reader index; this stub always hands the stream
        // to the reader.
        return CompressedStreamTools.func_152456_a(new ByteBufInputStream(this), new NBTSizeTracker(2097152L));
    }

    @Override
    public ByteBufAllocator alloc() {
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
    public int bytesBefore(byte value) {
        return this.buf.bytesBefore(value);
    }

    @Override
    public int bytesBefore(int length, byte value) {
        return this.buf.bytesBefore(length, value);
    }

    @Override
    public int bytesBefore(int index, int length, byte value) {
        return this.buf.bytesBefore(index, length, value);
    }

    @Override
    public int capacity() {
        return this.buf.capacity();
    }

    @Override
    public ByteBuf capacity(int newCapacity) {
        return self(this.buf.capacity(newCapacity));
    }

    @Override
    public ByteBuf clear() {
        return self(this.buf.clear());
    }

    @Override
    public int compareTo(ByteBuf buffer) {
        return this.buf.compareTo(buffer);
    }

    @Override
    public ByteBuf copy() {
        return self(this.buf.copy());
    }

    @Override
    public ByteBuf copy(int index, int length) {
        return self(this.buf.copy(index, length));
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
    public int ensureWritable(int minWritableBytes, boolean force) {
        return this.buf.ensureWritable(minWritableBytes, force);
    }

    @Override
    public ByteBuf ensureWritable(int minWritableBytes) {
        return self(this.buf.ensureWritable(minWritableBytes));
    }

    @Override
    public boolean equals(Object obj) {
        return this.buf.equals(obj);
    }

    @Override
    public int forEachByte(int index, int length, ByteProcessor processor) {
        return this.buf.forEachByte(index, length, processor);
    }

    @Override
    public int forEachByte(ByteProcessor processor) {
        return this.buf.forEachByte(processor);
    }

    @Override
    public int forEachByteDesc(int index, int length, ByteProcessor processor) {
        return this.buf.forEachByteDesc(index, length, processor);
    }

    @Override
    public int forEachByteDesc(ByteProcessor processor) {
        return this.buf.forEachByteDesc(processor);
    }

    @Override
    public boolean getBoolean(int index) {
        return this.buf.getBoolean(index);
    }

    @Override
    public byte getByte(int index) {
        return this.buf.getByte(index);
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
        return self(this.buf.getBytes(index, dst, dstIndex, length));
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst) {
        return self(this.buf.getBytes(index, dst));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) {
        return self(this.buf.getBytes(index, dst, dstIndex, length));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int length) {
        return self(this.buf.getBytes(index, dst, length));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst) {
        return self(this.buf.getBytes(index, dst));
    }

    @Override
    public ByteBuf getBytes(int index, OutputStream out, int length) throws IOException {
        return self(this.buf.getBytes(index, out, length));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuffer dst) {
        return self(this.buf.getBytes(index, dst));
    }

    @Override
    public int getBytes(int index, FileChannel out, long position, int length) throws IOException {
        return this.buf.getBytes(index, out, position, length);
    }

    @Override
    public int getBytes(int index, GatheringByteChannel out, int length) throws IOException {
        return this.buf.getBytes(index, out, length);
    }

    @Override
    public char getChar(int index) {
        return this.buf.getChar(index);
    }

    @Override
    public CharSequence getCharSequence(int index, int length, Charset charset) {
        return this.buf.getCharSequence(index, length, charset);
    }

    @Override
    public double getDouble(int index) {
        return this.buf.getDouble(index);
    }

    @Override
    public double getDoubleLE(int index) {
        return this.buf.getDoubleLE(index);
    }

    @Override
    public float getFloat(int index) {
        return this.buf.getFloat(index);
    }

    @Override
    public float getFloatLE(int index) {
        return this.buf.getFloatLE(index);
    }

    @Override
    public int getInt(int index) {
        return this.buf.getInt(index);
    }

    @Override
    public int getIntLE(int index) {
        return this.buf.getIntLE(index);
    }

    @Override
    public long getLong(int index) {
        return this.buf.getLong(index);
    }

    @Override
    public long getLongLE(int index) {
        return this.buf.getLongLE(index);
    }

    @Override
    public int getMedium(int index) {
        return this.buf.getMedium(index);
    }

    @Override
    public int getMediumLE(int index) {
        return this.buf.getMediumLE(index);
    }

    @Override
    public short getShort(int index) {
        return this.buf.getShort(index);
    }

    @Override
    public short getShortLE(int index) {
        return this.buf.getShortLE(index);
    }

    @Override
    public short getUnsignedByte(int index) {
        return this.buf.getUnsignedByte(index);
    }

    @Override
    public long getUnsignedInt(int index) {
        return this.buf.getUnsignedInt(index);
    }

    @Override
    public long getUnsignedIntLE(int index) {
        return this.buf.getUnsignedIntLE(index);
    }

    @Override
    public int getUnsignedMedium(int index) {
        return this.buf.getUnsignedMedium(index);
    }

    @Override
    public int getUnsignedMediumLE(int index) {
        return this.buf.getUnsignedMediumLE(index);
    }

    @Override
    public int getUnsignedShort(int index) {
        return this.buf.getUnsignedShort(index);
    }

    @Override
    public int getUnsignedShortLE(int index) {
        return this.buf.getUnsignedShortLE(index);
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
    public int indexOf(int fromIndex, int toIndex, byte value) {
        return this.buf.indexOf(fromIndex, toIndex, value);
    }

    @Override
    public ByteBuffer internalNioBuffer(int index, int length) {
        return this.buf.internalNioBuffer(index, length);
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
    public boolean isReadable(int size) {
        return this.buf.isReadable(size);
    }

    @Override
    public boolean isWritable() {
        return this.buf.isWritable();
    }

    @Override
    public boolean isWritable(int size) {
        return this.buf.isWritable(size);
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
    public ByteBuffer nioBuffer() {
        return this.buf.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int index, int length) {
        return this.buf.nioBuffer(index, length);
    }

    @Override
    public int nioBufferCount() {
        return this.buf.nioBufferCount();
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return this.buf.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int index, int length) {
        return this.buf.nioBuffers(index, length);
    }

    @Deprecated
    @Override
    public ByteOrder order() {
        return this.buf.order();
    }

    @Deprecated
    @Override
    public ByteBuf order(ByteOrder endianness) {
        return self(this.buf.order(endianness));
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
    public ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        return self(this.buf.readBytes(dst, dstIndex, length));
    }

    @Override
    public ByteBuf readBytes(byte[] dst) {
        return self(this.buf.readBytes(dst));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) {
        return self(this.buf.readBytes(dst, dstIndex, length));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int length) {
        return self(this.buf.readBytes(dst, length));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst) {
        return self(this.buf.readBytes(dst));
    }

    @Override
    public ByteBuf readBytes(OutputStream out, int length) throws IOException {
        return self(this.buf.readBytes(out, length));
    }

    @Override
    public ByteBuf readBytes(ByteBuffer dst) {
        return self(this.buf.readBytes(dst));
    }

    @Override
    public int readBytes(FileChannel out, long position, int length) throws IOException {
        return this.buf.readBytes(out, position, length);
    }

    @Override
    public ByteBuf readBytes(int length) {
        return self(this.buf.readBytes(length));
    }

    @Override
    public int readBytes(GatheringByteChannel out, int length) throws IOException {
        return this.buf.readBytes(out, length);
    }

    @Override
    public char readChar() {
        return this.buf.readChar();
    }

    @Override
    public CharSequence readCharSequence(int length, Charset charset) {
        return this.buf.readCharSequence(length, charset);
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
    public ByteBuf readRetainedSlice(int length) {
        return self(this.buf.readRetainedSlice(length));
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
    public ByteBuf readSlice(int length) {
        return self(this.buf.readSlice(length));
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
    public ByteBuf readerIndex(int readerIndex) {
        return self(this.buf.readerIndex(readerIndex));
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
    public boolean release(int decrement) {
        return this.buf.release(decrement);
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
    public ByteBuf retain(int increment) {
        return self(this.buf.retain(increment));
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
    public ByteBuf retainedSlice(int index, int length) {
        return self(this.buf.retainedSlice(index, length));
    }

    @Override
    public ByteBuf setBoolean(int index, boolean value) {
        return self(this.buf.setBoolean(index, value));
    }

    @Override
    public ByteBuf setByte(int index, int value) {
        return self(this.buf.setByte(index, value));
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
        return self(this.buf.setBytes(index, src, srcIndex, length));
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src) {
        return self(this.buf.setBytes(index, src));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) {
        return self(this.buf.setBytes(index, src, srcIndex, length));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int length) {
        return self(this.buf.setBytes(index, src, length));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src) {
        return self(this.buf.setBytes(index, src));
    }

    @Override
    public int setBytes(int index, InputStream in, int length) throws IOException {
        return this.buf.setBytes(index, in, length);
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuffer src) {
        return self(this.buf.setBytes(index, src));
    }

    @Override
    public int setBytes(int index, FileChannel in, long position, int length) throws IOException {
        return this.buf.setBytes(index, in, position, length);
    }

    @Override
    public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException {
        return this.buf.setBytes(index, in, length);
    }

    @Override
    public ByteBuf setChar(int index, int value) {
        return self(this.buf.setChar(index, value));
    }

    @Override
    public int setCharSequence(int index, CharSequence sequence, Charset charset) {
        return this.buf.setCharSequence(index, sequence, charset);
    }

    @Override
    public ByteBuf setDouble(int index, double value) {
        return self(this.buf.setDouble(index, value));
    }

    @Override
    public ByteBuf setDoubleLE(int index, double value) {
        return self(this.buf.setDoubleLE(index, value));
    }

    @Override
    public ByteBuf setFloat(int index, float value) {
        return self(this.buf.setFloat(index, value));
    }

    @Override
    public ByteBuf setFloatLE(int index, float value) {
        return self(this.buf.setFloatLE(index, value));
    }

    @Override
    public ByteBuf setIndex(int readerIndex, int writerIndex) {
        return self(this.buf.setIndex(readerIndex, writerIndex));
    }

    @Override
    public ByteBuf setInt(int index, int value) {
        return self(this.buf.setInt(index, value));
    }

    @Override
    public ByteBuf setIntLE(int index, int value) {
        return self(this.buf.setIntLE(index, value));
    }

    @Override
    public ByteBuf setLong(int index, long value) {
        return self(this.buf.setLong(index, value));
    }

    @Override
    public ByteBuf setLongLE(int index, long value) {
        return self(this.buf.setLongLE(index, value));
    }

    @Override
    public ByteBuf setMedium(int index, int value) {
        return self(this.buf.setMedium(index, value));
    }

    @Override
    public ByteBuf setMediumLE(int index, int value) {
        return self(this.buf.setMediumLE(index, value));
    }

    @Override
    public ByteBuf setShort(int index, int value) {
        return self(this.buf.setShort(index, value));
    }

    @Override
    public ByteBuf setShortLE(int index, int value) {
        return self(this.buf.setShortLE(index, value));
    }

    @Override
    public ByteBuf setZero(int index, int length) {
        return self(this.buf.setZero(index, length));
    }

    @Override
    public ByteBuf skipBytes(int length) {
        return self(this.buf.skipBytes(length));
    }

    @Override
    public ByteBuf slice() {
        return self(this.buf.slice());
    }

    @Override
    public ByteBuf slice(int index, int length) {
        return self(this.buf.slice(index, length));
    }

    @Override
    public String toString() {
        return this.buf.toString();
    }

    @Override
    public String toString(Charset charset) {
        return this.buf.toString(charset);
    }

    @Override
    public String toString(int index, int length, Charset charset) {
        return this.buf.toString(index, length, charset);
    }

    @Override
    public ByteBuf touch() {
        return self(this.buf.touch());
    }

    @Override
    public ByteBuf touch(Object hint) {
        return self(this.buf.touch(hint));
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
    public ByteBuf writeBoolean(boolean value) {
        return self(this.buf.writeBoolean(value));
    }

    @Override
    public ByteBuf writeByte(int value) {
        return self(this.buf.writeByte(value));
    }

    @Override
    public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        return self(this.buf.writeBytes(src, srcIndex, length));
    }

    @Override
    public ByteBuf writeBytes(byte[] src) {
        return self(this.buf.writeBytes(src));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) {
        return self(this.buf.writeBytes(src, srcIndex, length));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int length) {
        return self(this.buf.writeBytes(src, length));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src) {
        return self(this.buf.writeBytes(src));
    }

    @Override
    public int writeBytes(InputStream in, int length) throws IOException {
        return this.buf.writeBytes(in, length);
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer src) {
        return self(this.buf.writeBytes(src));
    }

    @Override
    public int writeBytes(FileChannel in, long position, int length) throws IOException {
        return this.buf.writeBytes(in, position, length);
    }

    @Override
    public int writeBytes(ScatteringByteChannel in, int length) throws IOException {
        return this.buf.writeBytes(in, length);
    }

    @Override
    public ByteBuf writeChar(int value) {
        return self(this.buf.writeChar(value));
    }

    @Override
    public int writeCharSequence(CharSequence sequence, Charset charset) {
        return this.buf.writeCharSequence(sequence, charset);
    }

    @Override
    public ByteBuf writeDouble(double value) {
        return self(this.buf.writeDouble(value));
    }

    @Override
    public ByteBuf writeDoubleLE(double value) {
        return self(this.buf.writeDoubleLE(value));
    }

    @Override
    public ByteBuf writeFloat(float value) {
        return self(this.buf.writeFloat(value));
    }

    @Override
    public ByteBuf writeFloatLE(float value) {
        return self(this.buf.writeFloatLE(value));
    }

    @Override
    public ByteBuf writeInt(int value) {
        return self(this.buf.writeInt(value));
    }

    @Override
    public ByteBuf writeIntLE(int value) {
        return self(this.buf.writeIntLE(value));
    }

    @Override
    public ByteBuf writeLong(long value) {
        return self(this.buf.writeLong(value));
    }

    @Override
    public ByteBuf writeLongLE(long value) {
        return self(this.buf.writeLongLE(value));
    }

    @Override
    public ByteBuf writeMedium(int value) {
        return self(this.buf.writeMedium(value));
    }

    @Override
    public ByteBuf writeMediumLE(int value) {
        return self(this.buf.writeMediumLE(value));
    }

    @Override
    public ByteBuf writeShort(int value) {
        return self(this.buf.writeShort(value));
    }

    @Override
    public ByteBuf writeShortLE(int value) {
        return self(this.buf.writeShortLE(value));
    }

    @Override
    public ByteBuf writeZero(int length) {
        return self(this.buf.writeZero(length));
    }

    @Override
    public int writerIndex() {
        return this.buf.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int writerIndex) {
        return self(this.buf.writerIndex(writerIndex));
    }
}
