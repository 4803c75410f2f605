/*
 * Describes one decoded pattern for the planner. Inputs are slots of alternative stacks with a
 * per-slot multiplier, outputs are an ordered list, and copying has its own rules. Maps keyed by
 * pattern may compare by identity, so a decoded instance has to be passed along as it is; decoding
 * the same item again yields a different key.
 */
package ae2.api.crafting;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * A decoded pattern: what one craft consumes and produces. The planner and the crafting helpers key
 * maps by pattern, some by identity, so the same instance must flow from the grid into a plan and
 * its dispatch order.
 */
public interface IPatternDetails {
    /**
     * The encoded pattern item this pattern was decoded from.
     */
    AEItemKey getDefinition();

    /**
     * One entry per input slot; each slot lists its accepted stacks, the encoded one first.
     */
    IInput[] getInputs();

    /**
     * What one craft produces, the primary output first.
     */
    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        // Takes the first element of getOutputs. On an empty output list, getFirst throws
        // NoSuchElementException.
        return this.getOutputs().getFirst();
    }

    /**
     * True when every craft consumes exactly the first option of each input (processing patterns),
     * so a plan of such patterns can be replayed and cached statically.
     */
    boolean supportsStaticExecution();

    /**
     * Whether a copy of the encoded pattern may be made (the starmap's clone action).
     */
    boolean canCopy();

    /**
     * The key paid from the network for one copy, or null when none is defined.
     */
    @Nullable
    AEKey getCopyMaterial();

    /**
     * The encoded pattern of a copy, or null when it cannot be made.
     */
    @Nullable
    AEItemKey copy();

    /**
     * The amount a slot needs per craft is an option's per-template amount times getMultiplier.
     * For example, an option of 2 with multiplier 3 needs 6 per craft. getRemainingKey is counted
     * per template taken, so that slot would leave 3 containers.
     */
    interface IInput {
        /**
         * The accepted stacks of this slot, each at its per-template amount; index 0 is the encoded
         * option.
         */
        GenericStack[] possibleInputs();

        /**
         * How many templates one craft takes from this slot.
         */
        long getMultiplier();

        /**
         * The container left behind per template taken, e.g. an empty bucket, or null.
         */
        @Nullable
        AEKey getRemainingKey(AEKey template);

        /**
         * Whether a key other than the listed options may stand in for this slot.
         */
        boolean isValid(AEKey candidate, World level);
    }
}
