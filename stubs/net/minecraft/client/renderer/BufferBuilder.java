// Stand-in for Minecraft 1.12.2's BufferBuilder (host stand-in, written from the mod's calls): it
// counts the vertices of the batch being built and checks that each one is ended, drawing nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

public class BufferBuilder {
    private boolean drawing;
    private int vertexCount;
    private int lastDrawnVertices;

    /** begin */
    public void func_181668_a(int glMode, VertexFormat vertexFormat) {
        if (this.drawing) {
            throw new IllegalStateException("Already building!");
        }
        this.drawing = true;
        this.vertexCount = 0;
    }

    /** pos */
    public BufferBuilder func_181662_b(double x, double y, double z) {
        // Position, texture, colour and normal values are dropped in this stub; Minecraft's
        // BufferBuilder writes each into its vertex buffer.
        return this;
    }

    /** tex */
    public BufferBuilder func_187315_a(double u, double v) {
        return this;
    }

    /** color (0-255) */
    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        return this;
    }

    /** color (0-1) */
    public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) {
        return this;
    }

    /** normal */
    public BufferBuilder func_181663_c(float x, float y, float z) {
        return this;
    }

    /** endVertex */
    public void func_181675_d() {
        this.vertexCount++;
    }

    /** finishDrawing */
    public void func_178977_d() {
        if (!this.drawing) {
            throw new IllegalStateException("Not building!");
        }
        this.drawing = false;
        this.lastDrawnVertices = this.vertexCount;
    }

    /** How many vertices the last finished batch had (the host's view). */
    public int lastDrawnVertices() {
        return this.lastDrawnVertices;
    }

    /** Whether a batch is open (the host's view). */
    public boolean isDrawing() {
        return this.drawing;
    }
}
