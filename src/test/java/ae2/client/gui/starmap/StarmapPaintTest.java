/*
 * Calls each panel, icon, chrome and map-sprite drawing routine once in the test rendering
 * environment, then checks what the last batch left in the tessellator's buffer and which texture
 * was bound last.
 */
package ae2.client.gui.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import ae2.client.gui.Icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;

class StarmapPaintTest {
    @Test
    void panelsIconsAndMapSpritesDrawFromTheirTextures() {
        // Each draw binds its texture, which must be among the mod's resources.
        StarmapPanelPaint.frame(0, 0, 100, 60);
        StarmapPanelPaint.button("Save", 0, 0, 40, 17, true, true);
        // Every icon value is drawn, so each one's texture is bound at least once.
        for (Icon icon : Icon.values()) {
            StarmapPanelPaint.icon(icon, 0, 0, 16, 16);
        }
        StarmapPanelPaint.board(true, 0, 0);
        StarmapPanelPaint.board(false, 0, 0);
        StarmapPanelPaint.scrollbar(0, 0, 52, 1, 4);
        // The scrollbar is drawn both with a range (position 1 of 4) and with an empty one (0 of
        // 0).
        StarmapPanelPaint.scrollbar(0, 0, 52, 0, 0);
        StarmapChromeSkin.panel(new Rectangle(0, 0, 40, 20));
        StarmapSprites.background(1536, 864);
        StarmapSprites.drawMarkers(() -> StarmapSprites.star(10, 10, 8, 0, 1, true));
        // The star is one quad; the batch was closed.
        var buffer = Tessellator.func_178181_a().func_178180_c();
        // After drawMarkers the buffer has been closed and reports the four vertices of the one
        // star.
        assertEquals(4, buffer.lastDrawnVertices());
        assertFalse(buffer.isDrawing());
        // drawMarkers is the last call, so the markers sheet is the texture left bound.
        assertEquals("ae2:textures/guis/starmap/markers.png",
                Minecraft.func_71410_x().func_110434_K().bound().toString());
    }
}
