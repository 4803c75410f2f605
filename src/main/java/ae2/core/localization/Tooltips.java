/*
 * Holds one tooltip key and builds the gray lines for slot tooltips: the full amount, shown only
 * when the slot's short form hides it, and the filter hint.
 */
package ae2.core.localization;

import ae2.api.behaviors.EmptyingAction;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.AmountFormat;

import java.util.List;
import java.util.Locale;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Tooltip lines (key "gui.ae2.tooltips." plus the constant's name) and the helpers that build the
 * amount lines of slot tooltips.
 */
public enum Tooltips implements LocalizationEnum {
    HeiProcessingMerge;

    @Override
    public String getTranslationKey() {
        return "gui.ae2.tooltips." + name();
    }

    /** Only when the slot shows the amount shortened, so the line adds something. */
    public static boolean shouldShowAmountTooltip(AEKey what, long amount) {
        // Example: if the slot form of 1234567 differs from the text 1234567, the line is worth
        // showing; when the slot already shows every digit it is not.
        return !what.formatAmount(amount, AmountFormat.SLOT).equals(Long.toString(amount));
    }

    /** The message with the full amount in digit groups, in gray. */
    public static ITextComponent getAmountTooltip(ButtonToolTips message, AEKey what, long amount) {
        // Locale.ROOT keeps the grouping the same in every language: 1234567 becomes 1,234,567,
        // which then goes in as the message's argument.
        var line = message.text(String.format(Locale.ROOT, "%,d", amount));
        line.func_150256_b().func_150238_a(TextFormatting.GRAY);
        return line;
    }

    /**
     * The hint shown over a filter slot while holding a container: the message names what the
     * slot would be set to, the contents rather than the container.
     */
    public static List<ITextComponent> getEmptyingTooltip(ButtonToolTips message, ItemStack carried,
            EmptyingAction emptying) {
        var line = message.text(emptying.description().func_150254_d());
        line.func_150256_b().func_150238_a(TextFormatting.GRAY);
        return List.of(line);
    }
}
