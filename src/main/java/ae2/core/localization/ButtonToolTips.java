/*
 * Names the button tooltip keys. Each key is built from its constant's name, so renaming a
 * constant changes its key and needs its lang entry renamed too.
 */
package ae2.core.localization;

/**
 * Tooltips of the mod's buttons. The key is "gui.tooltips.ae2." plus the constant's name.
 */
public enum ButtonToolTips implements LocalizationEnum {
    DivideAmounts,
    MultiplyAmounts,
    PatternUpload,
    PatternUploadNoTarget,
    PatternUploadResolvingTarget,
    PatternUploadSelectHint,
    PatternUploadTarget,
    SetAction,
    StoredAmount,
    TerminalDisplayFreeze,
    TerminalDisplayFreezeOff,
    TerminalDisplayFreezeOn;

    @Override
    public String getTranslationKey() {
        return "gui.tooltips.ae2." + name();
    }
}
