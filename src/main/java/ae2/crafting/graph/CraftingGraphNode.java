/*
 * Represents one pattern placed in the graph for the key it was reached for. The constructor sorts
 * the pattern into a Kind and computes in advance how much of that key one craft makes.
 * CraftingGraph appends the edges to the package-private inputs list after all nodes exist.
 * Planning writes demand, production demand and craft count through the setters.
 */
package ae2.crafting.graph;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.helpers.patternprovider.PseudoPatternDetails;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * A pattern of the request graph, placed for the key it was reached for. Planning writes the
 * demand it gets from its consumers, the part it must produce and its craft count.
 */
public final class CraftingGraphNode {
    public enum Kind {
        /**
         * A plain (processing) pattern, whose crafts take exactly their encoded inputs.
         */
        NATIVE_PATTERN,
        /**
         * A crafting-table pattern run by an assembler; the recipe decides its grid.
         */
        ASSEMBLER_PATTERN,
        /**
         * A synthetic pattern whose consumption is not its encoded inputs.
         */
        PSEUDO_PATTERN
    }

    private final int ordinal;
    private final IPatternDetails pattern;
    private final AEKey what;
    private final Kind kind;
    private final long outputPerCraft;
    /**
     * Package-private and mutable so that CraftingGraph can append edges after construction;
     * getInputs returns this same list.
     */
    final List<CraftingGraphEdge> inputs = new ObjectArrayList<>();
    private long demandAmount;
    private long productionDemand;
    private long craftTimes;

    CraftingGraphNode(int ordinal, IPatternDetails pattern, AEKey what) {
        this.ordinal = ordinal;
        this.pattern = pattern;
        this.what = what;
        // The assembler test comes first, so a pattern that is both an IAssemblerPattern and
        // pseudo counts as ASSEMBLER_PATTERN.
        this.kind = pattern instanceof IAssemblerPattern ? Kind.ASSEMBLER_PATTERN
                : PseudoPatternDetails.isPseudo(pattern) ? Kind.PSEUDO_PATTERN : Kind.NATIVE_PATTERN;
        long made = 0;
        // Sums every output stack of the node's key, so outputs of 2 and 3 of it give 5 per craft.
        // Other keys are ignored, and a pattern without the key gives 0. addExact throws
        // ArithmeticException on overflow.
        for (var output : pattern.getOutputs()) {
            if (output.what().equals(what)) {
                made = Math.addExact(made, output.amount());
            }
        }
        this.outputPerCraft = made;
    }

    public IPatternDetails getPattern() {
        return this.pattern;
    }

    public AEKey getWhat() {
        return this.what;
    }

    public List<CraftingGraphEdge> getInputs() {
        return this.inputs;
    }

    /**
     * The node's position in the graph's node list.
     */
    public int getOrdinal() {
        return this.ordinal;
    }

    public Kind getKind() {
        return this.kind;
    }

    public List<GenericStack> getOutputs() {
        return this.pattern.getOutputs();
    }

    /**
     * How much of the node's key one craft makes.
     */
    public long getOutputPerCraft() {
        return this.outputPerCraft;
    }

    public long getDemandAmount() {
        return this.demandAmount;
    }

    public void setDemandAmount(long demandAmount) {
        this.demandAmount = demandAmount;
    }

    public void setProductionDemand(long productionDemand) {
        this.productionDemand = productionDemand;
    }

    public void setCraftTimes(long craftTimes) {
        this.craftTimes = craftTimes;
    }
}
