/*
 * A two-value switch for where pinned entries appear in a terminal's list.
 */
package ae2.api.config;

/** Whether pinned entries are kept at the top of a terminal or stay in sorted order. */
public enum PinDisplayMode {
    SORT_TOP,
    INLINE
}
