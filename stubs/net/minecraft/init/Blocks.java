// Stand-in for Minecraft 1.12.2's Blocks (host stand-in): the host's own blocks.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.BlockAir;

/**
 * Holds only air, unlike Minecraft's full block list.
 */
public final class Blocks {
    /** AIR */
    public static final Block field_150350_a = new BlockAir();

    private Blocks() {
    }
}
