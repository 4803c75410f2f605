// Stand-in for Minecraft 1.12.2's IStringSerializable (host stand-in, written from the mod's
// calls): a value with a lower-case name, as block state property values have.
package net.minecraft.util;

public interface IStringSerializable {
    /** getName */
    String func_176610_l();
}
