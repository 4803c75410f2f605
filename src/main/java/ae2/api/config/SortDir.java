/*
 * A two-value switch for which way a terminal's sort order runs.
 */
package ae2.api.config;

public enum SortDir {
    ASCENDING,
    DESCENDING
}
