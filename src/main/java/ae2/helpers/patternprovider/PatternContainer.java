package ae2.helpers.patternprovider;

/**
 * Something that holds patterns for the grid: a pattern provider, or a molecular assembler's
 * host.
 */
public interface PatternContainer {
    /** Whether the container runs crafting-table patterns itself rather than handing inputs on. */
    boolean isAssemblerPatternContainer();
}
