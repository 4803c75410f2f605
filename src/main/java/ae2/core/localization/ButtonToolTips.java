package ae2.core.localization;

/**
 * Tooltips of the mod's buttons. The key is "gui.tooltips.ae2." plus the constant's name.
 */
public enum ButtonToolTips implements LocalizationEnum {
    DivideAmounts("Divide every amount by %s"),
    MultiplyAmounts("Multiply every amount by %s"),
    PatternUpload("Upload pattern"),
    PatternUploadNoTarget("No provider can take this pattern"),
    PatternUploadResolvingTarget("Finding a provider..."),
    PatternUploadSelectHint("Right-click to choose the provider"),
    PatternUploadTarget("Target: %s"),
    SetAction("Click to set the filter to %s"),
    StoredAmount("Stored: %s"),
    TerminalDisplayFreeze("Freeze display"),
    TerminalDisplayFreezeOff("The view updates as the stock changes"),
    TerminalDisplayFreezeOn("The view keeps its order until it is reopened");

    private final String englishText;

    ButtonToolTips(String englishText) {
        this.englishText = englishText;
    }

    @Override
    public String getEnglishText() {
        return this.englishText;
    }

    @Override
    public String getTranslationKey() {
        return "gui.tooltips.ae2." + name();
    }
}
