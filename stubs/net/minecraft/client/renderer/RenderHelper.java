// Stand-in for Minecraft 1.12.2's RenderHelper (host stand-in, written from the mod's calls): item
// lighting is a GL flag, kept and nothing drawn.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public final class RenderHelper {
    private RenderHelper() {
    }

    /** disableStandardItemLighting */
    public static void func_74518_a() {
        // Only lighting is switched off in this stub; Minecraft also turns off its two item lights
        // and colour material.
        GL11.glDisable(GL11.GL_LIGHTING);
    }

    /** enableStandardItemLighting */
    public static void func_74519_b() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }

    /** enableGUIStandardItemLighting */
    public static void func_74520_c() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }
}
