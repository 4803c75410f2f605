package ae2.core.localization;

/**
 * Messages sent to the player. The key is "chat.ae2." plus the constant's name.
 */
public enum PlayerMessages implements LocalizationEnum {
    CraftingAmountOverflow("Crafting %2$s %1$s needs amounts too large to count"),
    CraftingNoNetOutputCycle("These recipes form a loop with no net output: %s"),
    CraftingNoNetOutputPattern("%s in %s at %s, %s, %s in %s"),
    CraftingNoNetOutputPatternUnplaced("%s: not in any machine"),
    CraftingRecipeStalled("Crafting %2$s %1$s stalled: the recipe for %3$s still has %4$s crafts that cannot run"),
    CraftingReplayLimit("Crafting %2$s %1$s needs more than %3$s steps"),
    CraftingShortageResolutionLimit("Crafting %2$s %1$s could not work out its shortages in %3$s attempts"),
    GuiOverlaysDisabled("GUI area overlays are off"),
    GuiOverlaysEnabled("GUI area overlays are on");

    private final String englishText;

    PlayerMessages(String englishText) {
        this.englishText = englishText;
    }

    @Override
    public String getEnglishText() {
        return this.englishText;
    }

    @Override
    public String getTranslationKey() {
        return "chat.ae2." + name();
    }
}
