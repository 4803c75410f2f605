package ae2.api.config;

/**
 * The settings of the mod's devices and terminals.
 */
public final class Settings {
    public static final Setting<SortOrder> SORT_BY = new Setting<>("sort_by", SortOrder.class);
    public static final Setting<SortDir> SORT_DIRECTION = new Setting<>("sort_direction", SortDir.class);
    public static final Setting<ViewItems> VIEW_MODE = new Setting<>("view_mode", ViewItems.class);

    private Settings() {
    }
}
