package ae2.api.config;

/** The direction of a terminal's sort. */
public enum SortDir {
    ASCENDING,
    DESCENDING
}
