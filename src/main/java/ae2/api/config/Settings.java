/*
 * Keeps every setting in one name-keyed map that the static fields fill while the class
 * initialises. getByName can then turn a name read from NBT or a packet back into its Setting, and
 * the map keeps registration order.
 */
package ae2.api.config;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The settings hosts can register, found by name when read from NBT or a packet.
 */
public final class Settings {
    private static final Object2ObjectLinkedOpenHashMap<String, Setting<?>> SETTINGS =
            new Object2ObjectLinkedOpenHashMap<>();

    public static final Setting<SortOrder> SORT_BY = register("sort_by", SortOrder.class);
    public static final Setting<SortDir> SORT_DIRECTION = register("sort_direction", SortDir.class);
    public static final Setting<ViewItems> VIEW_MODE = register("view_mode", ViewItems.class);
    public static final Setting<TerminalStyle> TERMINAL_STYLE = register("terminal_style", TerminalStyle.class);

    private Settings() {
    }

    /**
     * Registering the same name twice replaces the earlier map entry, while the first Setting
     * object stays in its static field.
     */
    private static synchronized <T extends Enum<T>> Setting<T> register(String name, Class<T> enumClass) {
        var setting = new Setting<>(name, enumClass);
        SETTINGS.put(name, setting);
        return setting;
    }

    @Nullable
    public static synchronized Setting<?> getByName(String name) {
        return SETTINGS.get(name);
    }
}
