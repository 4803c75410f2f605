package ae2.container;

/**
 * The keys of the mod's screens.
 */
public final class GuiIds {
    private GuiIds() {
    }

    public enum GuiKey {
        PATTERN_STARMAP_DISPATCHER
    }
}
