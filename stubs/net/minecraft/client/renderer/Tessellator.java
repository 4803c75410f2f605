// Stand-in for Minecraft 1.12.2's Tessellator (host stand-in, written from the mod's calls): one
// buffer; draw finishes the batch and draws nothing.
package net.minecraft.client.renderer;

public class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();

    private final BufferBuilder buffer = new BufferBuilder();

    /** getInstance */
    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    /** getBuffer */
    public BufferBuilder func_178180_c() {
        return this.buffer;
    }

    /** draw */
    public void func_78381_a() {
        // Draw only ends the batch in this stub; Minecraft's also sends the vertices to GL and
        // resets the buffer.
        this.buffer.func_178977_d();
    }
}
