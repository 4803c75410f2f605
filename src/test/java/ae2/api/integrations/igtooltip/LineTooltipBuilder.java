/*
 * Test double for TooltipBuilder that records every line as a plain string in a public list.
 * Localization returns keys unchanged and formatting arguments are dropped, so tests can compare
 * exact strings.
 */
package ae2.api.integrations.igtooltip;

import ae2.core.localization.LocalizationEnum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.TextFormatting;

/** A builder that only takes lines of text, keys left untranslated: rich elements fall back to text or to nothing. */
public class LineTooltipBuilder implements TooltipBuilder {
    /**
     * Public so that tests read the lines straight after calling the builder.
     */
    public final List<String> lines = new ArrayList<>();

    @Override
    public String localize(LocalizationEnum localization) {
        return localization.getTranslationKey();
    }

    @Override
    public String localize(String translationKey) {
        return translationKey;
    }

    @Override
    public void addLine(String value) {
        this.lines.add(value);
    }

    @Override
    public void addLine(LocalizationEnum line) {
        this.addLine(this.localize(line));
    }

    @Override
    public void addLine(LocalizationEnum line, TextFormatting formatting) {
        this.addLine(this.localize(line));
    }

    @Override
    public void addLabel(LocalizationEnum label, String value) {
        // Label and value are joined with no separator: a label key "a.b" and value "5" give the
        // line "a.b5".
        this.addLine(this.localize(label) + value);
    }

    @Override
    public void addLabel(LocalizationEnum label, String value, TextFormatting valueFormatting) {
        this.addLabel(label, value);
    }
}
