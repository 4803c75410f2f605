// Stand-in for Minecraft 1.12.2's Gui (host stand-in, written from the mod's calls): the base of
// screens and widgets; its drawing draws nothing.
package net.minecraft.client.gui;

public class Gui {
    /** drawRect */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

}
