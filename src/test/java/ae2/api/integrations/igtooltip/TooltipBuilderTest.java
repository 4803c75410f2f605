/*
 * Checks what TooltipBuilder's default methods produce when they run on LineTooltipBuilder, which
 * only keeps lines.
 */
package ae2.api.integrations.igtooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ae2.api.integrations.igtooltip.styles.NumberFormat;
import ae2.api.integrations.igtooltip.styles.ProgressStyle;

import java.util.List;

import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The defaults a builder that only takes lines falls back to. */
class TooltipBuilderTest {
    private final LineTooltipBuilder builder = new LineTooltipBuilder();
    /**
     * Points at the builder's own list, so assertions see every line added so far.
     */
    private final List<String> lines = this.builder.lines;

    @Test
    void progressBecomesItsTextUnlessTextIsExplicitlyOff() {
        // 1500 in compact format becomes "1.5k" with the suffix appended. The default style in the
        // next call shows just "7", and the third call adds nothing because its text is off.
        builder.progress(1500, 2000, new ProgressStyle().numberFormat(NumberFormat.COMPACT).suffix(" AE"));
        builder.progress(7, 10);
        builder.progress(7, 10, new ProgressStyle().showText(false));
        assertEquals(List.of("1.5k AE", "7"), lines);
    }

    @Test
    void layoutsStayOnThisBuilderAndEmptyItemsAddNoLabel() {
        // Both layout calls must return this same builder, so chained calls stay on it.
        assertSame(builder, builder.horizontal().vertical());
        builder.itemLabel(ItemStack.field_190927_a);
        builder.item(ItemStack.field_190927_a);
        builder.text("plain");
        // The empty item adds neither a label nor a line, so only the text element appears.
        assertEquals(List.of("plain"), lines);
    }
}
