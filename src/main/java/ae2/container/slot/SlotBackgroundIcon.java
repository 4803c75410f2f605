/*
 * Names the icons an empty slot can draw.
 */
package ae2.container.slot;

/** The faint icon an empty slot shows of what belongs in it. */
public enum SlotBackgroundIcon {
    BLANK_PATTERN,
    ENCODED_PATTERN,
    PRIMARY_OUTPUT
}
