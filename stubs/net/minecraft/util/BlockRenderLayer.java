// Stand-in for Minecraft 1.12.2's BlockRenderLayer (host stand-in): the passes blocks draw in.
package net.minecraft.util;

public enum BlockRenderLayer {
    SOLID,
    CUTOUT_MIPPED,
    CUTOUT,
    TRANSLUCENT
}
