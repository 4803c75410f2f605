package ae2.core.localization;

/**
 * Texts of the mod's screens. The key is "gui.ae2." plus the constant's name.
 */
public enum GuiText implements LocalizationEnum {
    ConfigureVisibleTypes("Configure visible types"),
    DeviceOffline("Device Offline"),
    DeviceOnline("Device Online"),
    InvalidPattern("Invalid pattern"),
    Items("Items"),
    NetworkDetails("Network Details"),
    NetworkDetailsOversize("Too many kinds of devices to list"),
    PatternAccessTerminalProviderSearchTooltip("Search by provider name"),
    PatternAccessTerminalSearchTooltipInput("Search by pattern inputs"),
    PatternAccessTerminalSearchTooltipOutput("Search by pattern outputs"),
    PatternModifier("Modify %s patterns"),
    PatternModifierAmountOff("Amounts are not matched"),
    PatternModifierAmountOn("Only amounts equal to the mark are replaced"),
    PatternModifierClear("Clear"),
    PatternModifierClone("Clone"),
    PatternModifierDisable("Disable"),
    PatternModifierEnable("Enable"),
    PatternModifierFluidSubstitute("Fluid substitution"),
    PatternModifierMatchAmount("Match amount"),
    PatternModifierMultiply("Multiply"),
    PatternModifierPatternMode("Pattern flags"),
    PatternModifierReplace("Replace"),
    PatternModifierSubstitute("Substitution"),
    SearchPlaceholder("Search..."),
    SearchTooltip("Search");

    private final String englishText;

    GuiText(String englishText) {
        this.englishText = englishText;
    }

    @Override
    public String getEnglishText() {
        return this.englishText;
    }

    @Override
    public String getTranslationKey() {
        return "gui.ae2." + name();
    }
}
