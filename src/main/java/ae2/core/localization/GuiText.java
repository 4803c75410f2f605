/*
 * Names the screen text keys, each derived from its constant's name, so SearchTooltip is looked up
 * as gui.ae2.SearchTooltip.
 */
package ae2.core.localization;

/**
 * Texts of the mod's screens. The key is "gui.ae2." plus the constant's name.
 */
public enum GuiText implements LocalizationEnum {
    ConfigureVisibleTypes,
    DeviceOffline,
    DeviceOnline,
    InvalidPattern,
    Items,
    NetworkDetails,
    NetworkDetailsOversize,
    PatternAccessTerminalProviderSearchTooltip,
    PatternAccessTerminalSearchTooltipInput,
    PatternAccessTerminalSearchTooltipOutput,
    PatternModifier,
    PatternModifierAmountOff,
    PatternModifierAmountOn,
    PatternModifierClear,
    PatternModifierClone,
    PatternModifierDisable,
    PatternModifierEnable,
    PatternModifierFluidSubstitute,
    PatternModifierMatchAmount,
    PatternModifierMultiply,
    PatternModifierPatternMode,
    PatternModifierReplace,
    PatternModifierSubstitute,
    SearchPlaceholder,
    SearchTooltip;

    @Override
    public String getTranslationKey() {
        // name() is used as is, case included, so renaming a constant breaks its lang entry unless
        // that entry is renamed to match.
        return "gui.ae2." + name();
    }
}
