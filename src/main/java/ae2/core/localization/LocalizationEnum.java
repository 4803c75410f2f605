/*
 * Gives each key enum two ways to show its text: resolved now in the caller's loaded language, or
 * sent as a component that is resolved later where it is shown.
 */
package ae2.core.localization;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.translation.I18n;

/**
 * A lang key. The enums that implement it list every key the mod shows; lang/en_us.lang holds
 * their English text.
 */
public interface LocalizationEnum {
    String getTranslationKey();

    /** The text in the loaded language, formatted with the arguments. */
    default String getLocal(Object... args) {
        // Which lookup is used depends only on whether any arguments were passed.
        return args.length == 0 ? I18n.func_74838_a(getTranslationKey())
                : I18n.func_74837_a(getTranslationKey(), args);
    }

    /** A component that translates where it is shown, so a server can send it to any client. */
    default ITextComponent text(Object... args) {
        return new TextComponentTranslation(getTranslationKey(), args);
    }
}
