// Stand-in for Minecraft 1.12.2's PropertyEnum (host stand-in, written from the mod's calls): a
// block state property over the constants of an enum, named by their IStringSerializable names.
package net.minecraft.block.properties;

import java.util.Collection;
import java.util.List;

import net.minecraft.util.IStringSerializable;

public class PropertyEnum<T extends Enum<T> & IStringSerializable> implements IProperty<T> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> allowedValues;

    protected PropertyEnum(String name, Class<T> valueClass, Collection<T> allowedValues) {
        this.name = name;
        this.valueClass = valueClass;
        // Duplicate value names pass here; Minecraft's constructor throws on them, and its
        // properties compare by name and values rather than identity.
        this.allowedValues = List.copyOf(allowedValues);
    }

    /** create, with every constant of the enum allowed */
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177709_a(String name, Class<T> valueClass) {
        return new PropertyEnum<>(name, valueClass, List.of(valueClass.getEnumConstants()));
    }

    @Override
    public Collection<T> func_177700_c() {
        return this.allowedValues;
    }

    @Override
    public Class<T> func_177699_b() {
        return this.valueClass;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
