package ae2.api.networking.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.networking.IGridService;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The grid's crafting service: the patterns its crafting providers offer.
 */
public interface ICraftingService extends IGridService {
    /** The patterns whose primary output is the key, each definition once. */
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    /** The keys some pattern of the grid makes, filtered. */
    Set<AEKey> getCraftables(Predicate<AEKey> filter);

    /** Changes whenever the grid's set of patterns or their holders changes. */
    long getCraftablesVersion();

    /** Whether some provider of the grid offers a pattern with this definition. */
    boolean isKnownPattern(AEItemKey definition);
}
