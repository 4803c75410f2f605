/*
 * Pairs a setting's wire name with its enum type, so values that arrive as strings or untyped
 * objects can be turned back into that enum. getValue looks a constant up by name. cast checks the
 * object's runtime type and throws rather than return a value of the wrong type.
 */
package ae2.api.config;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One named, enum-valued setting of a configurable host. The name is what NBT and packets carry.
 */
public final class Setting<T extends Enum<T>> {
    private final String name;
    private final Class<T> enumClass;
    private final EnumSet<T> values;

    Setting(String name, Class<T> enumClass) {
        this.name = name;
        this.enumClass = enumClass;
        // The allowed values are all constants of the enum in declaration order. getValues returns
        // this set itself, not a copy.
        this.values = EnumSet.allOf(enumClass);
    }

    public String getName() {
        return this.name;
    }

    public Set<T> getValues() {
        return this.values;
    }

    /** The value with the given name, or null when the setting has no such value. */
    @Nullable
    public T getValue(String valueName) {
        // A linear scan. An unknown name, and also null, matches no constant and gives null.
        for (T value : this.values) {
            if (value.name().equals(valueName)) {
                return value;
            }
        }
        return null;
    }

    /** Checks that a value belongs to this setting (a wrongly typed value fails here). */
    public T cast(Object value) {
        if (!this.enumClass.isInstance(value)) {
            throw new IllegalArgumentException(value + " is not a value of setting " + this.name);
        }
        return this.enumClass.cast(value);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
