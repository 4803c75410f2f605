/*
 * Names the chat message keys, so CraftingReplayLimit is looked up as
 * chat.ae2.CraftingReplayLimit; renaming a constant renames its key.
 */
package ae2.core.localization;

/**
 * Messages sent to the player. The key is "chat.ae2." plus the constant's name.
 */
public enum PlayerMessages implements LocalizationEnum {
    CraftingAmountOverflow,
    CraftingNoNetOutputCycle,
    CraftingNoNetOutputPattern,
    CraftingNoNetOutputPatternUnplaced,
    CraftingRecipeStalled,
    CraftingReplayLimit,
    CraftingShortageResolutionLimit,
    GuiOverlaysDisabled,
    GuiOverlaysEnabled;

    @Override
    public String getTranslationKey() {
        return "chat.ae2." + name();
    }
}
