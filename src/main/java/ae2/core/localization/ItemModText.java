package ae2.core.localization;

/**
 * Texts about items and recipes from other mods. The key is "item.ae2." plus the constant's name.
 */
public enum ItemModText implements LocalizationEnum {
    RecipeTooLarge("The recipe is too large for a pattern");

    private final String englishText;

    ItemModText(String englishText) {
        this.englishText = englishText;
    }

    @Override
    public String getEnglishText() {
        return this.englishText;
    }

    @Override
    public String getTranslationKey() {
        return "item.ae2." + name();
    }
}
