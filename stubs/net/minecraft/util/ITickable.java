// Stand-in for Minecraft 1.12.2's ITickable (host stand-in): a tile the server updates every tick.
package net.minecraft.util;

public interface ITickable {
    /** update */
    void func_73660_a();
}
