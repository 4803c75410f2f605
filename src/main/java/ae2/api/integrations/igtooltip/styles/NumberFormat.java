/*
 * Turns a long into display text in one of four styles picked by the constant. format dispatches
 * on the constant, and COMPACT goes through compact, which scales by powers of 1000 and appends a
 * unit suffix.
 */
package ae2.api.integrations.igtooltip.styles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public enum NumberFormat {
    /**
     * Print the full decimal representation.
     */
    FULL,
    /**
     * Round the number to the closest K/M/G/etc.
     */
    COMPACT,
    /**
     * Print with comma separators, but full size.
     */
    COMMAS,
    /**
     * Not formatted at all, empty string.
     */
    NONE;

    private static String compact(long number) {
        var num = BigDecimal.valueOf(number);
        var divisor = BigDecimal.ONE;
        var suffixes = new String[] {
                "",
                "k",
                "M",
                "G",
                "T",
                "P",
                "E"
        };
        int suffix;
        // The loop stops at the last suffix, so values of 1000E or more stay in E. For 1,234,567
        // the divisor grows to 1,000 and then 1,000,000, and the loop breaks because the value is
        // below 1e9, leaving suffix M.
        for (suffix = 0; suffix < suffixes.length - 1; suffix++) {
            if (num.abs().compareTo(divisor.multiply(BigDecimal.valueOf(1000))) >= 0) {
                divisor = divisor.multiply(BigDecimal.valueOf(1000));
            } else {
                break;
            }
        }
        // The value is rounded half up to one decimal and trailing zeros are dropped. 1,234,567
        // becomes 1.2 and so 1.2M, while 2,000,000 gives 2.0, then 2M; toPlainString keeps 100
        // from showing as 1E+2.
        var compactNum = num.divide(divisor, 1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return compactNum + suffixes[suffix];
    }

    /**
     * This formatted number is non-localizable.
     */
    public String format(long number) {
        return switch (this) {
            case FULL -> Long.toString(number);
            case COMPACT -> compact(number);
            // Locale.ROOT keeps the grouping separator the same on every system.
            case COMMAS -> new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
            case NONE -> "";
        };
    }
}
