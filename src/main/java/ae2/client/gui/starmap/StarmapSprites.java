/*
 * Draws the Starmap's sky, node and star markers and link edges through GlStateManager and the
 * shared tessellator. Marker and edge helpers only append quads to the tessellator buffer, so each
 * call must run inside the Runnable given to drawMarkers or drawEdges. Those methods bind the
 * matching texture, start the quad batch, and draw it once the Runnable returns.
 */
package ae2.client.gui.starmap;

import ae2.client.gui.style.Blitter;
import ae2.core.AppEng;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Draw the Starmap sprites. The sky texture backs the whole canvas.
 *
 * Markers and edges each have one texture and mesh. Every mesh is emitted while its texture is
 * bound.
 */
public final class StarmapSprites {
    private static final String DIRECTORY = "guis/starmap/";
    /**
     * One 512 by 512 sky texture, sampled from its top-left corner.
     */
    private static final Blitter SKY = Blitter.texture(DIRECTORY + "sky.png", 512, 512);
    private static final ResourceLocation MARKERS = AppEng.makeId("textures/" + DIRECTORY + "markers.png");
    private static final ResourceLocation LINKS = AppEng.makeId("textures/" + DIRECTORY + "links.png");

    private StarmapSprites() {
    }

    /**
     * Copies a width by height region from the sky's top-left onto the canvas at the same size, so
     * the sky is never stretched.
     */
    public static void background(int width, int height) {
        SKY.src(0, 0, width, height).dest(0, 0, width, height).blit();
    }

    public static void drawEdges(Runnable draw) {
        drawBatch(LINKS, draw);
    }

    public static void drawMarkers(Runnable draw) {
        drawBatch(MARKERS, draw);
    }

    private static void drawBatch(ResourceLocation texture, Runnable draw) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
        GlStateManager.func_179147_l();
        // Standard alpha blending for colour (source alpha, one minus source alpha), while the
        // written alpha is the source alpha alone.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // The vertices written below carry position, texture coordinates and colour in that order,
        // which this format must match.
        Tessellator.func_178181_a().func_178180_c().func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
        try {
            draw.run();
        } finally {
            // Drawing in finally ends the batch even if the Runnable throws, so the next begin
            // does not find the buffer still building.
            Tessellator.func_178181_a().func_78381_a();
        }
    }

    /**
     * Draw a node marker; a highlighted node uses the highlighted row of the marker texture.
     */
    public static void node(float cx, float cy, float diameter, int kind, float opacity, boolean highlighted) {
        marker(cx, cy, diameter, kind, highlighted ? 1 : 0, opacity);
    }

    public static void star(float cx, float cy, float diameter, int kind, float opacity, boolean highlighted) {
        // Stars use rows 2 and 3 of the same sheet, plain and highlighted.
        marker(cx, cy, diameter, kind, highlighted ? 3 : 2, opacity);
    }

    /**
     * Stacks three highlighted column-0 node markers at full, 94% and 88% size; only the outermost
     * dims to 0.65 opacity when the match is not the current one.
     */
    static void searchMatch(float cx, float cy, float diameter, boolean current) {
        node(cx, cy, diameter, 0, current ? 1f : 0.65f, true);
        node(cx, cy, diameter * 0.94f, 0, 1f, true);
        node(cx, cy, diameter * 0.88f, 0, 1f, true);
    }

    /**
     * The marker sheet is a 4 by 4 grid of tiles, each 0.25 wide in texture space; column picks
     * the kind and row the state. Opacity 0.5 gives alpha 128, and a zero alpha or non-positive
     * diameter writes nothing.
     */
    private static void marker(float cx, float cy, float diameter, int column, int row, float opacity) {
        int alpha = Math.clamp(Math.round(opacity * 255), 0, 255);
        if (alpha == 0 || diameter <= 0) {
            return;
        }
        var buffer = Tessellator.func_178181_a().func_178180_c();
        float half = diameter * 0.5f;
        // Column 3 reuses the tile of column 1, tinted red.
        boolean inactive = column == StarmapChart.INACTIVE;
        float u0 = (inactive ? 1 : column) * 0.25f;
        int green = inactive ? 74 : 255;
        int blue = inactive ? 68 : 255;
        float v0 = row * 0.25f;
        // Corners go bottom-left, bottom-right, top-right, top-left, with the tile's lower texture
        // edge at the larger y.
        vertex(buffer, cx - half, cy + half, u0, v0 + 0.25f, alpha, green, blue);
        vertex(buffer, cx + half, cy + half, u0 + 0.25f, v0 + 0.25f, alpha, green, blue);
        vertex(buffer, cx + half, cy - half, u0 + 0.25f, v0, alpha, green, blue);
        vertex(buffer, cx - half, cy - half, u0, v0, alpha, green, blue);
    }

    static void edge(StarmapEdge edge, boolean draft, boolean highlighted, float opacity) {
        var buffer = Tessellator.func_178181_a().func_178180_c();
        // Edge strips sit in four texture bands: 0 plain, 0.25 highlighted, 0.5 draft, 0.75 draft
        // highlighted.
        float v0 = (draft ? 0.5f : 0f) + (highlighted ? 0.25f : 0f);
        int alpha = Math.round(255 * opacity);
        // The strip is the segment pushed out by the precomputed normal on both sides, so its
        // width is twice the normal's length.
        vertex(buffer, edge.x1 + edge.nx, edge.y1 + edge.ny, edge.u1, v0 + 0.25f, alpha);
        vertex(buffer, edge.x2 + edge.nx, edge.y2 + edge.ny, edge.u2, v0 + 0.25f, alpha);
        vertex(buffer, edge.x2 - edge.nx, edge.y2 - edge.ny, edge.u2, v0, alpha);
        vertex(buffer, edge.x1 - edge.nx, edge.y1 - edge.ny, edge.u1, v0, alpha);
    }

    private static void vertex(BufferBuilder buffer, float x, float y, float u, float v, int alpha) {
        vertex(buffer, x, y, u, v, alpha, 255, 255);
    }

    private static void vertex(BufferBuilder buffer, float x, float y, float u, float v, int alpha,
            int green, int blue) {
        buffer.func_181662_b(x, y, 0).func_187315_a(u, v).func_181669_b(255, green, blue, alpha).func_181675_d();
    }
}
