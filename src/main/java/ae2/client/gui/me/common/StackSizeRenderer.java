/*
 * Draws an amount label right-aligned and bottom-aligned in a 16 px slot, after scaling the render
 * matrix. Positions are worked out in screen pixels and then divided by the scale, because the
 * text is drawn inside the scaled matrix.
 */
package ae2.client.gui.me.common;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Draws the amount label in the lower right corner of a 16 px slot, in a half-size font or, with
 * large fonts, at 85% size.
 */
public final class StackSizeRenderer {
    private static final float SMALL_SCALE = 0.5f;
    private static final float LARGE_SCALE = 0.85f;
    private static final int WHITE = 0xffffff;

    private StackSizeRenderer() {
    }

    public static void renderSizeLabel(FontRenderer fontRenderer, int xPos, int yPos, String text) {
        renderSizeLabel(fontRenderer, xPos, yPos, text, false);
    }

    public static void renderSizeLabel(FontRenderer fontRenderer, int xPos, int yPos, String text,
            boolean largeFonts) {
        float scale = largeFonts ? LARGE_SCALE : SMALL_SCALE;
        float inverseScale = 1.0f / scale;
        // The small font sits one pixel further in, so that its shadow stays inside the slot.
        int offset = largeFonts ? 0 : -1;
        // The matrix pushed here is popped after drawing, so the scale does not affect later
        // rendering; each of the three state calls before scaling is paired with one after
        // drawing.
        GlStateManager.func_179094_E();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179084_k();
        GlStateManager.func_179152_a(scale, scale, scale);
        // Right-aligned to the slot's right edge and standing on its bottom edge, in scaled units.
        float x = (xPos + offset + 16.0f - fontRenderer.func_78256_a(text) * scale) * inverseScale;
        // For example, with the small font at yPos 0: (0 - 1 + 16 - 3.5) * 2 = 23 in scaled units,
        // which is 11.5 on screen, so a 7-unit line ends at 15.
        float y = (yPos + offset + 16.0f - 7.0f * scale) * inverseScale;
        fontRenderer.func_175063_a(text, x, y, WHITE);
        GlStateManager.func_179121_F();
        GlStateManager.func_179145_e();
        GlStateManager.func_179126_j();
        GlStateManager.func_179147_l();
    }
}
