/*
 * Holds the two fixed slot groups of the pattern modifier, and a private constructor keeps the
 * class from being instantiated.
 */
package ae2.container.implementations;

import ae2.container.SlotSemantic;

/**
 * The pattern modifier's slot groups: the stack to replace in patterns and its replacement.
 */
public final class ContainerPatternModifier {
    public static final SlotSemantic PATTERN_MODIFIER_REPLACE_TARGET = new SlotSemantic("PATTERN_MODIFIER_REPLACE_TARGET");
    public static final SlotSemantic PATTERN_MODIFIER_REPLACE_WITH = new SlotSemantic("PATTERN_MODIFIER_REPLACE_WITH");

    private ContainerPatternModifier() {
    }
}
