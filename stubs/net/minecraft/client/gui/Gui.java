// Stand-in for Minecraft 1.12.2's Gui (host stand-in, written from the mod's calls): the base of
// screens and widgets; its drawing draws nothing.
package net.minecraft.client.gui;

public class Gui {
    /** zLevel */
    protected float field_73735_i;

    /** drawRect */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawGradientRect */
    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) {
    }

    /** drawTexturedModalRect */
    public void func_73729_b(int x, int y, int textureX, int textureY, int width, int height) {
    }

    /** drawModalRectWithCustomSizedTexture */
    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth,
            float textureHeight) {
    }

    /** drawScaledCustomSizeModalRect */
    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height,
            float tileWidth, float tileHeight) {
    }

    /** drawString */
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x, y, color);
    }
}
