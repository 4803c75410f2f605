package ae2.api.config;

/** How a terminal sorts the network's stock. */
public enum SortOrder {
    NAME,
    AMOUNT,
    MOD
}
