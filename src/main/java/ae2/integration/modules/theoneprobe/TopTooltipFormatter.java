/*
 * Builds text for TheOneProbe: translation keys wrapped in the probe's markers, values wrapped in
 * a formatting code and a reset, and label-value pairs made from both.
 */
package ae2.integration.modules.theoneprobe;

import ae2.core.localization.LocalizationEnum;

import mcjty.theoneprobe.api.IProbeInfo;

import net.minecraft.util.text.TextFormatting;

/**
 * TheOneProbe builds its lines on the server, which does not translate. Text therefore goes out as the probe's
 * localization markers around the key, and the probe translates it where the line is shown.
 */
final class TopTooltipFormatter {
    private TopTooltipFormatter() {
    }

    static String localize(LocalizationEnum text) {
        return localize(text.getTranslationKey());
    }

    static String localize(String translationKey) {
        // Only the key is sent; no translation is looked up here.
        return IProbeInfo.STARTLOC + translationKey + IProbeInfo.ENDLOC;
    }

    /**
     * The reset keeps the formatting from running on into whatever follows on the line.
     */
    static String style(String text, TextFormatting formatting) {
        return formatting + text + TextFormatting.RESET;
    }

    /**
     * Only the value takes the formatting; the label keeps the line's own.
     */
    static String labeledValue(LocalizationEnum label, String value, TextFormatting valueFormatting) {
        // A label key k with value "5" in green gives the marked k, then ": ", then the green 5
        // followed by a reset.
        return localize(label) + ": " + style(value, valueFormatting);
    }
}
