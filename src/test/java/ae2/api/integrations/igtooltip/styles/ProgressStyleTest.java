/*
 * Checks the text a progress value falls back to. The style's prefix and suffix are glued around
 * the number as its number format renders it. The formats themselves abbreviate, round and group
 * digits.
 */
package ae2.api.integrations.igtooltip.styles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The plain-text fallback that builders without progress bars print. */
class ProgressStyleTest {

    @Test
    void prefixAndSuffixWrapTheChosenFormatAndUnsetOnesAddNothing() {
        assertEquals("1234567", new ProgressStyle().formatText(1234567));
        var style = new ProgressStyle().prefix("x").suffix(" FE").numberFormat(NumberFormat.COMPACT);
        // 1500 in COMPACT is 1.5k. The space before FE comes from the suffix itself, since nothing
        // is inserted between the parts.
        assertEquals("x1.5k FE", style.formatText(1500));
        assertEquals("x FE", style.numberFormat(NumberFormat.NONE).formatText(1500));
    }

    /** Compact rounds to one decimal and keeps the last suffix; commas group whatever the locale. */
    @Test
    void numberFormats() {
        assertEquals("999", NumberFormat.COMPACT.format(999));
        // 1250 giving 1.3k shows that a half rounds up, and 2000 drops its .0.
        assertEquals("1.3k", NumberFormat.COMPACT.format(1250));
        assertEquals("2k", NumberFormat.COMPACT.format(2000));
        assertEquals("-1.5M", NumberFormat.COMPACT.format(-1_500_000));
        assertEquals("9.2E", NumberFormat.COMPACT.format(Long.MAX_VALUE));
        assertEquals("-9.2E", NumberFormat.COMPACT.format(Long.MIN_VALUE));
        assertEquals("1,234,567", NumberFormat.COMMAS.format(1234567));
        assertEquals("-1,000", NumberFormat.COMMAS.format(-1000));
    }
}
