package ae2.api.integrations.igtooltip.styles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The plain-text fallback that builders without progress bars print. */
class ProgressStyleTest {

    @Test
    void anUnsetStyleFormatsTheFullNumberWithNoAffixes() {
        assertEquals("1234567", new ProgressStyle().formatText(1234567));
    }

    @Test
    void prefixAndSuffixWrapTheChosenFormat() {
        var style = new ProgressStyle().prefix("x").suffix(" FE").numberFormat(NumberFormat.COMPACT);
        assertEquals("x1.5k FE", style.formatText(1500));
        assertEquals("x FE", style.numberFormat(NumberFormat.NONE).formatText(1500));
    }

    @Test
    void compactRoundsToOneDecimalAndKeepsTheLastSuffix() {
        assertEquals("999", NumberFormat.COMPACT.format(999));
        assertEquals("1.3k", NumberFormat.COMPACT.format(1250));
        assertEquals("2k", NumberFormat.COMPACT.format(2000));
        assertEquals("-1.5M", NumberFormat.COMPACT.format(-1_500_000));
        assertEquals("9.2E", NumberFormat.COMPACT.format(Long.MAX_VALUE));
        assertEquals("-9.2E", NumberFormat.COMPACT.format(Long.MIN_VALUE));
    }

    @Test
    void commasGroupByThousandsWhateverTheLocale() {
        assertEquals("1,234,567", NumberFormat.COMMAS.format(1234567));
        assertEquals("-1,000", NumberFormat.COMMAS.format(-1000));
    }
}
