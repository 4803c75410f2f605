// Stand-in for Minecraft 1.12.2's ScaledResolution (host stand-in, written from the mod's calls):
// the largest GUI scale (at most the game setting, 0 meaning auto) that keeps 320x240 GUI units on
// the display, as the host computes it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int scaleFactor;
    private final int scaledWidth;
    private final int scaledHeight;

    public ScaledResolution(Minecraft minecraft) {
        int width = minecraft.field_71443_c;
        int height = minecraft.field_71440_d;
        int limit = minecraft.field_71474_y.field_74335_Z;
        int scale = 1;
        while ((limit == 0 || scale < limit) && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        // Minecraft also lowers an odd factor above 1 by one while the Unicode font is forced;
        // this stub never does.
        this.scaleFactor = scale;
        this.scaledWidth = Math.ceilDiv(width, scale);
        this.scaledHeight = Math.ceilDiv(height, scale);
    }

    /** getScaleFactor */
    public int func_78325_e() {
        return this.scaleFactor;
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return this.scaledWidth;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return this.scaledHeight;
    }
}
