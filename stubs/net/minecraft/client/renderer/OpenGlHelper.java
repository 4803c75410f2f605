// Stand-in for Minecraft 1.12.2's OpenGlHelper (host stand-in, written from the mod's calls): keeps
// the lightmap coordinates it is given.
package net.minecraft.client.renderer;

public final class OpenGlHelper {
    /** lightmapTexUnit */
    public static int field_77476_b = 0x84C1;

    private static float lightmapX;
    private static float lightmapY;

    private OpenGlHelper() {
    }

    /** setLightmapTextureCoords */
    public static void func_77475_a(int target, float x, float y) {
        lightmapX = x;
        lightmapY = y;
    }
}
