/*
 * Checks that every localized text constant has a lang-file entry and that messages format their
 * arguments and styles as expected.
 */
package ae2.core.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.stream.Stream;

import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.translation.I18n;

import org.junit.jupiter.api.Test;

class LocalizationTest {
    @Test
    void everyConstantHasItsTextInTheLangFileAndFormatsItsArguments() {
        // A key that translates to itself is treated as missing from the lang file.
        Stream.of(GuiText.values(), ButtonToolTips.values(), PlayerMessages.values(), Tooltips.values(),
                ItemModText.values()).flatMap(Stream::of).forEach(text -> assertNotEquals(text.getTranslationKey(),
                I18n.func_74838_a(text.getTranslationKey())));

        var item = new TextComponentString("Gear");
        item.func_150256_b().func_150238_a(TextFormatting.GRAY);
        var line = PlayerMessages.CraftingNoNetOutputPatternUnplaced.text(item);
        assertEquals("Gear: not in any machine", line.func_150260_c());
        // The formatted form keeps the gray style as a section-sign code before Gear, with reset
        // codes after it and at the end.
        assertEquals("\u00a77Gear\u00a7r: not in any machine\u00a7r", line.func_150254_d());
        assertEquals("Modify 4 patterns", GuiText.PatternModifier.getLocal("4"));
    }
}
