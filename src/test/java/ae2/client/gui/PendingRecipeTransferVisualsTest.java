/*
 * Draws one pending ghost item with PendingRecipeTransferVisuals and checks that it is drawn in a
 * single batch and that the call restores the renderer state it changed: matrix depth, depth test,
 * blending, lighting and color.
 */
package ae2.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.item.ItemStack;

class PendingRecipeTransferVisualsTest {
    @Test
    void ghostItemIsDrawnAndTheRendererLeftAsFound() {
        GlStateManager.func_179126_j();
        // The matrix depth before the call; every push inside it must be popped again.
        int depth = GlStateManager.matrixDepth();
        PendingRecipeTransferVisuals.drawPendingItem(Minecraft.func_71410_x().func_175599_af(),
                ItemStack.field_190927_a, 10, 20);
        // Both quads of the flat item model, four vertices each, in one batch.
        assertEquals(8, Tessellator.func_178181_a().func_178180_c().lastDrawnVertices());
        assertEquals(depth, GlStateManager.matrixDepth());
        // The checks here read GL directly, not the GlStateManager cache, so a state changed
        // behind the cache would still show.
        assertTrue(GL11.glIsEnabled(GL11.GL_DEPTH_TEST));
        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
        assertFalse(GL11.glIsEnabled(GL11.GL_LIGHTING));
        // The color must be back to opaque white, or whatever is drawn next would be tinted.
        assertArrayEquals(new float[] { 1, 1, 1, 1 }, GlStateManager.color());
    }
}
