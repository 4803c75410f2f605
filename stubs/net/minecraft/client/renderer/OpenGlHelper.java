// Stand-in for Minecraft 1.12.2's OpenGlHelper (host stand-in, written from the mod's calls): the
// lightmap coordinates it is given light nothing, as nothing is drawn.
package net.minecraft.client.renderer;

public final class OpenGlHelper {
    /** lightmapTexUnit */
    public static int field_77476_b = 0x84C1;

    private OpenGlHelper() {
    }

    /** setLightmapTextureCoords */
    public static void func_77475_a(int target, float x, float y) {
    }
}
