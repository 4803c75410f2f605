// Stand-in for LWJGL 2's BufferUtils (host stand-in, written from the mod's calls).
package org.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class BufferUtils {
    private BufferUtils() {
    }

    public static IntBuffer createIntBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
