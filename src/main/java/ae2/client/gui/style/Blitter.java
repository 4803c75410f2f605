/*
 * Holds a texture, its size, a source rectangle and a destination, and on blit draws that source
 * as one textured quad into the destination. Source and destination are mutable and persist
 * between calls, so each caller sharing an instance must set both before blitting.
 */
package ae2.client.gui.style;

import ae2.core.AppEng;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Draws a rectangle of one of the mod's textures. The builder calls change this blitter and return
 * it, so a shared instance is re-targeted with {@link #dest} right before each {@link #blit()};
 * {@link #copy()} gives an independent one to change the source of.
 */
public final class Blitter {
    /** Textures with no stated size are 256x256, the GUI sheet size. */
    private static final int DEFAULT_TEXTURE_SIZE = 256;

    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;
    /**
     * The source rectangle is in texture pixels and starts as the whole texture.
     */
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;
    /**
     * The destination is in screen coordinates.
     */
    private int destX;
    private int destY;
    // -1 draws at the source size.
    private int destWidth = -1;
    private int destHeight = -1;

    private Blitter(ResourceLocation texture, int textureWidth, int textureHeight) {
        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.srcWidth = textureWidth;
        this.srcHeight = textureHeight;
    }

    /** A blitter for a texture under the mod's textures folder, e.g. "guis/terminal.png". */
    public static Blitter texture(String path) {
        return texture(path, DEFAULT_TEXTURE_SIZE, DEFAULT_TEXTURE_SIZE);
    }

    public static Blitter texture(String path, int textureWidth, int textureHeight) {
        // The textures/ prefix is added here, so callers give paths relative to it.
        return new Blitter(AppEng.makeId("textures/" + path), textureWidth, textureHeight);
    }

    public Blitter copy() {
        // Every field is copied, destination included, into a separate instance, so changing the
        // copy leaves the original untouched.
        var copy = new Blitter(this.texture, this.textureWidth, this.textureHeight);
        copy.srcX = this.srcX;
        copy.srcY = this.srcY;
        copy.srcWidth = this.srcWidth;
        copy.srcHeight = this.srcHeight;
        copy.destX = this.destX;
        copy.destY = this.destY;
        copy.destWidth = this.destWidth;
        copy.destHeight = this.destHeight;
        return copy;
    }

    /**
     * Changes this instance and returns it for chaining; nothing is drawn until blit.
     */
    public Blitter src(int x, int y, int w, int h) {
        this.srcX = x;
        this.srcY = y;
        this.srcWidth = w;
        this.srcHeight = h;
        return this;
    }

    /** Places the source at its own size. */
    public Blitter dest(int x, int y) {
        // -1 is the source-size marker that blit checks for.
        return dest(x, y, -1, -1);
    }

    /** Places the source stretched to w x h. */
    public Blitter dest(int x, int y, int w, int h) {
        this.destX = x;
        this.destY = y;
        this.destWidth = w;
        this.destHeight = h;
        return this;
    }

    public int getSrcX() {
        return this.srcX;
    }

    public int getSrcY() {
        return this.srcY;
    }

    public int getSrcWidth() {
        return this.srcWidth;
    }

    public int getSrcHeight() {
        return this.srcHeight;
    }

    public void blit() {
        // Any negative destination size means the source size: src(0, 0, 16, 16).dest(10, 20)
        // draws 16x16 at 10, 20.
        int w = this.destWidth < 0 ? this.srcWidth : this.destWidth;
        int h = this.destHeight < 0 ? this.srcHeight : this.destHeight;
        // UVs past 1 repeat the texture, which the tiled sky relies on.
        float u0 = this.srcX / (float) this.textureWidth;
        float v0 = this.srcY / (float) this.textureHeight;
        float u1 = (this.srcX + this.srcWidth) / (float) this.textureWidth;
        float v1 = (this.srcY + this.srcHeight) / (float) this.textureHeight;

        // The texture is bound before the quad is built.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(this.texture);
        // Blending is turned on and left on after the draw.
        GlStateManager.func_179147_l();
        // SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO
        GlStateManager.func_179120_a(770, 771, 1, 0);
        var tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
        // Vertices go bottom-left, bottom-right, top-right, top-left at depth 0, each with opaque
        // white so the texture's own colours show; a destination larger than the source stretches
        // it.
        buffer.func_181662_b(this.destX, this.destY + h, 0).func_187315_a(u0, v1)
                .func_181669_b(255, 255, 255, 255).func_181675_d();
        buffer.func_181662_b(this.destX + w, this.destY + h, 0).func_187315_a(u1, v1)
                .func_181669_b(255, 255, 255, 255).func_181675_d();
        buffer.func_181662_b(this.destX + w, this.destY, 0).func_187315_a(u1, v0)
                .func_181669_b(255, 255, 255, 255).func_181675_d();
        buffer.func_181662_b(this.destX, this.destY, 0).func_187315_a(u0, v0)
                .func_181669_b(255, 255, 255, 255).func_181675_d();
        // Submits the quad at once; nothing is batched across blits.
        tessellator.func_78381_a();
    }
}
