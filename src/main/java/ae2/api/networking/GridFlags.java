package ae2.api.networking;

/**
 * Flags a grid node can carry to tell the grid what it needs.
 */
public enum GridFlags {
    /** The node uses a channel of the grid to be active. */
    REQUIRE_CHANNEL
}
