/*
 * Checks that StarmapWindowMessage.send splits an NBT payload into frames and that Assembler joins
 * the frames back into the same compound. Each frame goes through write and read on the way, so
 * the test sees what a receiver would get. It also checks that an oversized payload and a frame
 * with trailing bytes are refused.
 */
package ae2.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

class StarmapWindowMessageTest {
    /** Each frame goes through its byte form, as a packet does. */
    private static List<StarmapWindowMessage> frames(NBTTagCompound payload) {
        var frames = new ArrayList<StarmapWindowMessage>();
        // send passes each frame to the callback in order, and the callback collects the frames in
        // that order for the assembler.
        StarmapWindowMessage.send(5, payload, message -> {
            ByteBuf buf = Unpooled.buffer();
            message.write(buf);
            frames.add(StarmapWindowMessage.read(buf));
        });
        return frames;
    }

    @Test
    void payloadsSplitIntoFramesAndAssembleBack() {
        var small = new NBTTagCompound();
        small.func_74778_a("event", "end");
        var single = frames(small);
        assertEquals(1, single.size());
        // A tiny payload fits in one frame, and the assembler returns it as soon as that frame
        // arrives.
        assertEquals(small, new StarmapWindowMessage.Assembler().accept(single.getFirst()));

        // Random bytes do not compress, repeated text does; both take several frames.
        var bytes = new byte[60000];
        new Random(1).nextBytes(bytes);
        var random = new NBTTagCompound();
        random.func_74782_a("data", new NBTTagByteArray(bytes));
        var text = new NBTTagCompound();
        text.func_74778_a("text", "starmap ".repeat(8000));
        for (var payload : List.of(random, text)) {
            var parts = frames(payload);
            var assembler = new StarmapWindowMessage.Assembler();
            // The assembler returns null for every frame except the last, and returns the whole
            // compound on the last.
            for (int i = 0; i < parts.size() - 1; i++) {
                assertNull(assembler.accept(parts.get(i)));
            }
            assertEquals(payload, assembler.accept(parts.getLast()));
        }
        // Sixty thousand random bytes need three frames. The text, eight characters repeated 8000
        // times (64000 characters), still comes out as one frame despite being longer, so the
        // frame count follows the compressed size.
        assertEquals(3, frames(random).size());
        assertEquals(1, frames(text).size());
    }

    @Test
    void oversizedPayloadsAndBadFramesAreRefused() {
        var huge = new NBTTagCompound();
        // The byte array is one byte longer than 8 << 20, which is 8,388,608, so send throws
        // before any frame reaches the callback.
        huge.func_74782_a("data", new NBTTagByteArray(new byte[(8 << 20) + 1]));
        assertThrows(RuntimeException.class, () -> frames(huge));

        var frame = Unpooled.buffer();
        frames(new NBTTagCompound()).getFirst().write(frame);
        // One stray byte after a valid frame makes read throw instead of ignoring the extra byte.
        frame.writeByte(0);
        assertThrows(IllegalArgumentException.class, () -> StarmapWindowMessage.read(frame));
    }
}
