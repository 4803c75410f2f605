// Stand-in for Minecraft 1.12.2's PropertyBool (host stand-in, written from the mod's calls): a
// true/false block state property.
package net.minecraft.block.properties;

import java.util.Collection;
import java.util.List;

public class PropertyBool implements IProperty<Boolean> {
    private static final List<Boolean> VALUES = List.of(Boolean.TRUE, Boolean.FALSE);

    private final String name;

    /**
     * No equals here, so same-named properties differ; Minecraft's compare by name and values.
     */
    protected PropertyBool(String name) {
        this.name = name;
    }

    /** create */
    public static PropertyBool func_177716_a(String name) {
        return new PropertyBool(name);
    }

    @Override
    public Collection<Boolean> func_177700_c() {
        return VALUES;
    }

    @Override
    public Class<Boolean> func_177699_b() {
        return Boolean.class;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
