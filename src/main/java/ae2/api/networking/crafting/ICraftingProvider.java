/*
 * A provider lists its patterns and accepts pushes of one pattern's inputs. The static
 * requestUpdate lets it tell its grid's crafting service to read that list again, and the nested
 * CraftingProviderUpdates is how the service receives that call.
 */
package ae2.api.networking.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IManagedGridNode;
import ae2.api.stacks.KeyCounter;

import java.util.List;

/**
 * A node service that offers patterns to the grid's crafting service and runs them when pushed.
 */
public interface ICraftingProvider {
    /** The patterns this provider offers right now. */
    List<? extends IPatternDetails> getAvailablePatterns();

    /**
     * Hands the inputs of a pattern to the provider's machine; true when it took them.
     */
    boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputHolder, int multiplier);

    /** Whether the provider cannot take a push now. */
    boolean isBusy();

    /**
     * Tells the grid of the node that {@link #getAvailablePatterns()} may have changed, so the
     * crafting service reads it again. Does nothing while the node is not on a grid.
     */
    static void requestUpdate(IManagedGridNode managedNode) {
        // getNode is null before creation and after destruction. The instanceof test also skips
        // any crafting service that does not implement CraftingProviderUpdates, so in these cases
        // the request is dropped without notice.
        var node = managedNode.getNode();
        if (node != null && node.getGrid().getCraftingService() instanceof CraftingProviderUpdates updates) {
            updates.refreshProvider(node);
        }
    }

    /**
     * The crafting service's side of {@link #requestUpdate}.
     */
    interface CraftingProviderUpdates {
        void refreshProvider(IGridNode node);
    }
}
