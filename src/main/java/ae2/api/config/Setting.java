package ae2.api.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * A named setting whose value is one of the constants of an enum.
 */
public final class Setting<T extends Enum<T>> {
    private final String name;
    private final Class<T> enumClass;
    private final EnumSet<T> values;

    Setting(String name, Class<T> enumClass) {
        this.name = name;
        this.enumClass = enumClass;
        this.values = EnumSet.allOf(enumClass);
    }

    public String getName() {
        return this.name;
    }

    public Set<T> getValues() {
        return this.values;
    }

    /** The constant of the given name, or null when this setting has none of that name. */
    public T getValue(String name) {
        for (T value : this.values) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    public Class<T> getEnumClass() {
        return this.enumClass;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
