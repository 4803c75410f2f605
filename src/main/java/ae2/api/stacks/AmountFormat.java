/*
 * Gives AEKey.formatAmount the widest string it may return for each way an amount is drawn.
 */
package ae2.api.stacks;

/**
 * How an amount is shown: in a slot corner with the small font (up to four characters) or the
 * large font (up to three).
 */
public enum AmountFormat {
    SLOT(4),
    SLOT_LARGE_FONT(3);

    private final int width;

    AmountFormat(int width) {
        this.width = width;
    }

    /** The most characters the formatted amount may take. */
    int width() {
        return this.width;
    }
}
