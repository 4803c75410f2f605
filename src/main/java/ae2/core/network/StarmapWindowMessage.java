/*
 * Turns an NBT compound into frames that fit in separate packets, and rebuilds it on the receiving
 * side. send serializes the compound, gzips it if the result is at least 1024 bytes and the gzip
 * copy is strictly smaller, then slices the bytes into frames of up to FRAME_BYTES. Each frame
 * carries the window id, a transfer id from a shared atomic counter, its index, the total byte
 * count and the compression flag. read checks those fields against each other before keeping a
 * frame, and Assembler gathers frames per transfer in strict index order before decoding them
 * under size limits.
 */
package ae2.core.network;

import com.google.common.io.ByteStreams;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

import org.jetbrains.annotations.Nullable;

public final class StarmapWindowMessage {
    /**
     * 24 << 10 is 24576 bytes per frame; read, Assembler and Transfer all derive frame counts and
     * lengths from this same value.
     */
    private static final int FRAME_BYTES = 24 << 10;
    /**
     * 8 << 20 is 8388608 bytes; it caps the serialized buffer in send, totalBytes in read and the
     * decoded stream in decode.
     */
    private static final int MAX_BYTES = 8 << 20;
    /**
     * Shared by all senders in the process; incrementAndGet keeps ids distinct across threads.
     */
    private static final AtomicInteger NEXT_TRANSFER = new AtomicInteger();

    private final int windowId;
    private final int transferId;
    private final int index;
    private final int totalBytes;
    private final boolean compressed;
    private final byte[] data;

    private StarmapWindowMessage(int windowId, int transferId, int index, int totalBytes,
             boolean compressed, byte[] data) {
        this.windowId = windowId;
        this.transferId = transferId;
        this.index = index;
        this.totalBytes = totalBytes;
        this.compressed = compressed;
        this.data = data;
    }

    public static void send(int windowId, NBTTagCompound payload, Consumer<StarmapWindowMessage> consumer) {
        ByteBuf raw = Unpooled.buffer(256, MAX_BYTES);
        ByteBuf compressedBuf = null;
        try {
            CompressedStreamTools.func_74800_a(payload, new ByteBufOutputStream(raw));
            ByteBuf buf = raw;
            // Smaller payloads stay raw; compressedBuf then stays null, so the flag below is
            // false.
            if (raw.readableBytes() >= 1024) {
                // The extra 65536 bytes leave room for gzip output that is larger than its input.
                compressedBuf = Unpooled.buffer(256, MAX_BYTES + 65536);
                try (GZIPOutputStream compress = new GZIPOutputStream(new ByteBufOutputStream(compressedBuf))) {
                    // getBytes does not move raw's readerIndex, so raw.readableBytes() stays valid
                    // for the size check and raw can still be sent if compression does not help.
                    raw.getBytes(raw.readerIndex(), compress, raw.readableBytes());
                }
                if (compressedBuf.readableBytes() < raw.readableBytes()) {
                    buf = compressedBuf;
                }
            }

            boolean compressed = buf == compressedBuf;
            int bytes = buf.readableBytes();
            int transferId = NEXT_TRANSFER.incrementAndGet();
            int index = 0;
            // Example: 60000 bytes gives frames of 24576, 24576 and 10848 bytes with indices 0, 1
            // and 2, each frame stamped with the full 60000.
            while (buf.isReadable()) {
                byte[] frame = new byte[Math.min(FRAME_BYTES, buf.readableBytes())];
                buf.readBytes(frame);
                consumer.accept(new StarmapWindowMessage(windowId, transferId, index++, bytes, compressed, frame));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode starmap message", e);
        } finally {
            raw.release();
            if (compressedBuf != null) {
                compressedBuf.release();
            }
        }
    }

    public static StarmapWindowMessage read(ByteBuf buf) {
        var data = new PacketBuffer(buf);
        // Fields are read in the same order that write emits them.
        int windowId = data.func_150792_a();
        int transferId = data.readInt();
        int index = data.func_150792_a();
        int totalBytes = data.func_150792_a();
        boolean compressed = data.readBoolean();
        // Example with totalBytes 60000: the highest index is 59999 / 24576 = 2, and frame 2 must
        // hold exactly 60000 - 49152 = 10848 bytes. A zero or negative total is rejected.
        if (totalBytes <= 0 || totalBytes > MAX_BYTES || index < 0 || index > (totalBytes - 1) / FRAME_BYTES
                || data.readableBytes() != Math.min(FRAME_BYTES, totalBytes - index * FRAME_BYTES)) {
            throw new IllegalArgumentException("Invalid starmap frame");
        }
        byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        return new StarmapWindowMessage(windowId, transferId, index, totalBytes, compressed, bytes);
    }

    public int windowId() {
        return windowId;
    }

    public void write(ByteBuf buf) {
        var data = new PacketBuffer(buf);
        data.func_150787_b(windowId);
        data.writeInt(transferId);
        data.func_150787_b(index);
        data.func_150787_b(totalBytes);
        data.writeBoolean(compressed);
        // The frame carries no length prefix; read takes all remaining bytes as the frame.
        data.writeBytes(this.data);
    }

    public static final class Assembler {
        private final Int2ObjectLinkedOpenHashMap<Transfer> pending = new Int2ObjectLinkedOpenHashMap<>();
        /**
         * When false, any index-0 frame drops every pending transfer, so only the newest transfer
         * can complete.
         */
        private final boolean interleaved;

        public Assembler() {
            this(false);
        }

        public Assembler(boolean interleaved) {
            this.interleaved = interleaved;
        }

        @Nullable
        public NBTTagCompound accept(StarmapWindowMessage message) {
            // A single-frame message also clears pending in this mode.
            if (!interleaved && message.index == 0) {
                pending.clear();
            }
            // Payloads that fit in one frame are decoded at once and never enter pending; their
            // transferId is ignored.
            if (message.totalBytes <= FRAME_BYTES) {
                return decode(Unpooled.wrappedBuffer(message.data), message.compressed);
            }

            Transfer transfer;
            if (message.index == 0) {
                // The linked map keeps insertion order, so removeFirst evicts the oldest
                // incomplete transfer and at most three are held.
                if (pending.size() >= 3) {
                    pending.removeFirst();
                }
                transfer = new Transfer(message.totalBytes, message.compressed);
                pending.put(message.transferId, transfer);
            } else {
                transfer = pending.get(message.transferId);
            }
            // Unknown, duplicate, out-of-order or mismatched frames are ignored without dropping
            // the transfer; after a gap, that transfer cannot finish and stays until it is evicted
            // or cleared.
            if (transfer == null || transfer.bytes != message.totalBytes || transfer.compressed != message.compressed
                    || message.index != transfer.next) {
                return null;
            }

            transfer.frames[transfer.next++] = message.data;
            if (transfer.next != transfer.frames.length) {
                return null;
            }
            // The transfer is removed before decoding, so a decode failure does not leave it in
            // pending.
            pending.remove(message.transferId);
            return decode(Unpooled.wrappedBuffer(transfer.frames.length, transfer.frames), transfer.compressed);
        }

        private static NBTTagCompound decode(ByteBuf buffer, boolean compressed) {
            try {
                InputStream source = new ByteBufInputStream(buffer);
                if (compressed) {
                    source = new GZIPInputStream(source);
                }
                // The limit applies after gunzip, so a small compressed frame cannot expand past
                // MAX_BYTES + 1 bytes. The NBT reader is further capped by a 32 << 20 size
                // tracker.
                try (DataInputStream input = new DataInputStream(ByteStreams.limit(source, MAX_BYTES + 1L))) {
                    var tag = CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(32L << 20));
                    // Any byte after the tag means the stream held more than one compound and is
                    // rejected.
                    if (input.read() != -1) {
                        throw new IllegalArgumentException("Trailing data in starmap message");
                    }
                    return tag;
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read starmap message", e);
            } finally {
                // The buffer is released on success and on every failure.
                buffer.release();
            }
        }

        private static final class Transfer {
            final byte[][] frames;
            final int bytes;
            final boolean compressed;
            int next;

            Transfer(int bytes, boolean compressed) {
                this.compressed = compressed;
                this.bytes = bytes;
                // Ceiling division: 60000 bytes needs (60000 + 24575) / 24576 = 3 frame slots.
                this.frames = new byte[(bytes + FRAME_BYTES - 1) / FRAME_BYTES][];
            }
        }
    }
}
