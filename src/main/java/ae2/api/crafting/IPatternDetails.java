package ae2.api.crafting;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * A decoded pattern: what one craft takes and gives. Patterns are kept in maps by equality, so two
 * patterns of the same definition must be equal.
 */
public interface IPatternDetails {
    /** The encoded pattern item this pattern was read from. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    GenericStack getPrimaryOutput();

    /** Whether every craft consumes exactly the first option of each input. */
    boolean supportsStaticExecution();

    /** Whether the starmap may write more copies of this pattern. */
    boolean canCopy();

    /** What one copy costs, or null when a copy is free. */
    @Nullable
    AEKey getCopyMaterial();

    /** The definition a copy gets, or null when no copy can be made. */
    @Nullable
    AEItemKey copy();

    interface IInput {
        /** The keys this input can take, the encoded one first, each with its amount per unit. */
        GenericStack[] possibleInputs();

        /** How many units of the possible input one craft takes. */
        long getMultiplier();

        boolean isValid(AEKey candidate, World world);

        /** What is left over per unit when the given key is used, or null. */
        @Nullable
        AEKey getRemainingKey(AEKey template);
    }
}
