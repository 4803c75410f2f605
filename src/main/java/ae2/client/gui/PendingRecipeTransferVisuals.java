/*
 * Draws a pending recipe-transfer item as a translucent ghost of its model, with a rotating ring
 * of six fading dots over its centre. `drawPendingItem` first draws the ghost, then the spinner at
 * the ghost's centre. The ghost pass binds the block texture atlas, pushes a matrix and sets
 * blend, alpha and lighting state. It then maps the unit-cube model onto a 16-pixel square and
 * feeds all its quads into one tessellator draw. Finally it resets that state and pops the matrix.
 * The spinner's angle comes from the wall clock, so the ring needs no stored state.
 */
package ae2.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.color.ItemColors;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.ForgeHooksClient;

import org.lwjgl.opengl.GL11;

public final class PendingRecipeTransferVisuals {
    /**
     * Used both as the current GL colour's alpha and as the alpha written into every emitted
     * vertex.
     */
    private static final float GHOST_ALPHA = 0.45f;
    /**
     * The three spinner arrays are indexed together and must have the same length, because the
     * loop is bounded by `SPINNER_X.length`. The offsets put six dots around the centre, with dot
     * 0 at (5, 0).
     */
    private static final int[] SPINNER_X = { 5, 2, -2, -5, -2, 2 };
    private static final int[] SPINNER_Y = { 0, 4, 4, 0, -4, -4 };
    /**
     * The alpha drops by 33 per dot, from 255 to 90, so the dots read as a fading trail behind the
     * leading dot.
     */
    private static final int[] SPINNER_ALPHA = { 255, 222, 189, 156, 123, 90 };

    private PendingRecipeTransferVisuals() {
    }

    public static void drawPendingItem(RenderItem renderItem, ItemStack stack, int x, int y) {
        drawGhostItem(renderItem, stack, x, y);
        // Adding 8 reaches the centre of the 16-pixel square, matching the 8-pixel translate
        // inside the ghost pass.
        drawSpinner(x + 8, y + 8);
    }

    private static void drawGhostItem(RenderItem renderItem, ItemStack stack, int x, int y) {
        var model = renderItem.func_184393_a(stack, null, null);
        var minecraft = Minecraft.func_71410_x();
        minecraft.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179094_E();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        // SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ZERO
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179091_B();
        GlStateManager.func_179141_d();
        // GL_GREATER
        GlStateManager.func_179092_a(516, 0.1f);
        GlStateManager.func_179109_b(x, y, 100.0f + renderItem.field_77023_b);
        GlStateManager.func_179109_b(8.0f, 8.0f, 0.0f);
        // Y is flipped because model Y points up while GUI Y points down; the scale of 16 then
        // turns one model unit into 16 pixels.
        GlStateManager.func_179152_a(1.0f, -1.0f, 1.0f);
        GlStateManager.func_179152_a(16.0f, 16.0f, 16.0f);
        // Read before `handleCameraTransforms` replaces `model`, so the lighting choice follows
        // the original model.
        boolean gui3d = model.func_177556_c();
        model = ForgeHooksClient.handleCameraTransforms(model, ItemCameraTransforms.TransformType.GUI, false);
        if (gui3d) {
            RenderHelper.func_74520_c();
        } else {
            GlStateManager.func_179140_f();
        }
        // Shifts the model's 0..1 cube so that it is centred on the translated slot centre.
        GlStateManager.func_179109_b(-0.5f, -0.5f, -0.5f);
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, GHOST_ALPHA);
        emitGhostQuads(model, stack, minecraft.getItemColors());
        // Resets colour to opaque, and undoes each state change, so later GUI draws are not faded
        // or left without depth testing.
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
        GlStateManager.func_179140_f();
        GlStateManager.func_179101_C();
        GlStateManager.func_179084_k();
        GlStateManager.func_179126_j();
        GlStateManager.func_179121_F();
    }

    private static void emitGhostQuads(IBakedModel model, ItemStack stack,
            ItemColors itemColors) {
        var tessellator = Tessellator.func_178181_a();
        var buffer = tessellator.func_178180_c();
        // All quads from the six faces and the face-less list go into this one buffer and are
        // drawn by a single call.
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176599_b);
        for (var facing : EnumFacing.field_82609_l) {
            emitGhostQuads(buffer, model.func_188616_a(null, facing, 0), stack, itemColors);
        }
        emitGhostQuads(buffer, model.func_188616_a(null, null, 0), stack, itemColors);
        tessellator.func_78381_a();
    }

    private static void emitGhostQuads(BufferBuilder buffer,
            List<BakedQuad> quads, ItemStack stack, ItemColors itemColors) {
        for (int quadIndex = 0; quadIndex < quads.size(); quadIndex++) {
            var quad = quads.get(quadIndex);
            var data = quad.func_178209_a();
            // Each quad has four vertices, so a 28-int array gives a stride of 7 ints per vertex.
            int stride = data.length / 4;
            // Only quads in the 7-int item vertex layout are supported
            if (stride != 7) {
                continue;
            }

            int tintIndex = quad.func_178211_c();
            // A tint index of -1 marks an untinted quad, which is drawn white.
            int tint = tintIndex == -1 ? 0xffffffff : itemColors.func_186728_a(stack, tintIndex);
            // Example: tint 0xFF3366 gives red 1.0, green 0x33/255 = 0.2 and blue 0x66/255 = 0.4.
            float red = tint == 0xffffffff ? 1.0f : (tint >> 16 & 0xff) / 255.0f;
            float green = tint == 0xffffffff ? 1.0f : (tint >> 8 & 0xff) / 255.0f;
            float blue = tint == 0xffffffff ? 1.0f : (tint & 0xff) / 255.0f;
            for (int vertex = 0; vertex < 4; vertex++) {
                // In the 7-int layout, ints 0–2 hold the position, 4–5 the UV and 6 the packed
                // normal; int 3 is never read, because colour comes from the tint and
                // `GHOST_ALPHA`.
                int offset = vertex * stride;
                int normal = data[offset + 6];
                buffer.func_181662_b(Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]),
                        Float.intBitsToFloat(data[offset + 2])).func_181666_a(red, green, blue, GHOST_ALPHA)
                        .func_187315_a(Float.intBitsToFloat(data[offset + 4]),
                                Float.intBitsToFloat(data[offset + 5]))
                        .func_181663_c((byte) (normal & 0xff) / 127.0f,
                                (byte) (normal >> 8 & 0xff) / 127.0f,
                                (byte) (normal >> 16 & 0xff) / 127.0f)
                        .func_181675_d();
            }
        }
    }

    private static void drawSpinner(int x, int y) {
        // The remainder by 1000 gives one full turn per second; at 250 ms past the second, the
        // angle is 90°.
        float angle = System.currentTimeMillis() % 1000 / 1000f * 360f;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0.0f);
        GlStateManager.func_179114_b(angle, 0.0f, 0.0f, 1.0f);
        for (int i = 0; i < SPINNER_X.length; i++) {
            int alpha = SPINNER_ALPHA[i];
            // The alpha goes in the top byte over white RGB; for example, 90 gives 0x5AFFFFFF.
            int dotColor = (alpha << 24) | 0x00ffffff;
            int dx = SPINNER_X[i];
            int dy = SPINNER_Y[i];
            // Each dot is a 2×2-pixel square centred on its offset, drawn in the rotated frame.
            Gui.func_73734_a(dx - 1, dy - 1, dx + 1, dy + 1, dotColor);
        }
        GlStateManager.func_179121_F();
    }
}
