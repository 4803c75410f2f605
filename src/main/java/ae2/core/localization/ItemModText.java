/*
 * Names one key, RecipeTooLarge, looked up as item.ae2.RecipeTooLarge.
 */
package ae2.core.localization;

/**
 * Texts about items and recipes from other mods. The key is "item.ae2." plus the constant's name.
 */
public enum ItemModText implements LocalizationEnum {
    RecipeTooLarge;

    @Override
    public String getTranslationKey() {
        return "item.ae2." + name();
    }
}
