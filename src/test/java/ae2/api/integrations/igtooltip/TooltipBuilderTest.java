package ae2.api.integrations.igtooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ae2.api.integrations.igtooltip.styles.NumberFormat;
import ae2.api.integrations.igtooltip.styles.ProgressStyle;
import ae2.core.localization.LocalizationEnum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextFormatting;

import org.junit.jupiter.api.Test;

/** A builder that only takes lines: the rich elements fall back to text or to nothing. */
class TooltipBuilderTest {
    private final List<String> lines = new ArrayList<>();
    private final TooltipBuilder builder = new TooltipBuilder() {
        @Override
        public String localize(LocalizationEnum localization) {
            return localization.getTranslationKey();
        }

        @Override
        public String localize(String format) {
            return format;
        }

        @Override
        public void addLine(String value) {
            lines.add(value);
        }

        @Override
        public void addLine(LocalizationEnum ele) {
        }

        @Override
        public void addLine(LocalizationEnum ele, TextFormatting valFormat) {
        }

        @Override
        public void addLabel(LocalizationEnum label, String value) {
        }

        @Override
        public void addLabel(LocalizationEnum label, String value, TextFormatting valFormat) {
        }
    };

    @Test
    void progressBecomesItsTextUnlessTextIsExplicitlyOff() {
        builder.progress(1500, 2000, new ProgressStyle().numberFormat(NumberFormat.COMPACT).suffix(" AE"));
        builder.progress(7, 10);
        builder.progress(7, 10, new ProgressStyle().showText(false));
        assertEquals(List.of("1.5k AE", "7"), lines);
    }

    @Test
    void layoutsStayOnThisBuilderAndEmptyItemsAddNoLabel() {
        assertSame(builder, builder.horizontal().vertical());
        builder.itemLabel(ItemStack.field_190927_a);
        builder.item(ItemStack.field_190927_a);
        builder.text("plain");
        assertEquals(List.of("plain"), lines);
    }
}
