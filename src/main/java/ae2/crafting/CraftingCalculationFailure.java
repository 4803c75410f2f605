/*
 * Carries a failed crafting plan as an unchecked exception that holds the lines shown to the
 * player. The exception's own message comes from the first of those lines, so logs and stack
 * traces show readable text.
 */
package ae2.crafting;

import ae2.core.localization.PlayerMessages;

import java.util.List;

import net.minecraft.util.text.ITextComponent;

/**
 * A planning failure the player is told about, as lines of the mod's text.
 */
public class CraftingCalculationFailure extends RuntimeException {
    private final List<ITextComponent> lines;

    public CraftingCalculationFailure(List<ITextComponent> lines) {
        // An empty list falls back to a fixed message, because calling getFirst on it would throw.
        super(lines.isEmpty() ? "Crafting calculation failed" : lines.getFirst().func_150260_c());
        // Stored as an unmodifiable copy, so later changes to the caller's list do not alter what
        // the player sees.
        this.lines = List.copyOf(lines);
    }

    /**
     * The message with its arguments: display names (copies of text components) and numbers.
     */
    public static CraftingCalculationFailure withDetails(PlayerMessages message, Object... details) {
        return new CraftingCalculationFailure(List.of(message.text(details)));
    }

    /**
     * The text shown to the player.
     */
    public List<ITextComponent> getPlayerMessages() {
        return this.lines;
    }
}
