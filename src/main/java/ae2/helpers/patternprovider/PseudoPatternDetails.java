/*
 * Gives the synthetic patterns a common base type, so that isPseudo can tell them apart by class
 * alone.
 */
package ae2.helpers.patternprovider;

import ae2.api.crafting.IPatternDetails;

/**
 * Base of the synthetic patterns that a provider makes up rather than reads from an encoded
 * pattern item. What they consume is not plainly their encoded inputs, so the planner keeps them
 * out of every static model of a plan.
 */
public abstract class PseudoPatternDetails implements IPatternDetails {
    /**
     * Any subclass counts; a null pattern gives false.
     */
    public static boolean isPseudo(IPatternDetails pattern) {
        return pattern instanceof PseudoPatternDetails;
    }
}
