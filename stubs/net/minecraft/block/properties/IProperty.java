// Stand-in for Minecraft 1.12.2's IProperty (host stand-in, written from the mod's calls): a named
// block state property with a fixed set of allowed values.
package net.minecraft.block.properties;

import java.util.Collection;

public interface IProperty<T extends Comparable<T>> {
    /** getAllowedValues */
    Collection<T> func_177700_c();

    /** getValueClass */
    Class<T> func_177699_b();
}
