// Stand-in for Minecraft 1.12.2's Gui (host stand-in, written from the mod's calls): the base of
// screens and widgets; its drawing draws nothing, but the host counts the rectangles asked for, so
// that what a screen draws can be seen.
package net.minecraft.client.gui;

public class Gui {
    private static int drawnRects;

    /** drawRect */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        drawnRects++;
    }

    /** How many rectangles have been drawn so far (the host's view). */
    public static int drawnRects() {
        return drawnRects;
    }

}
