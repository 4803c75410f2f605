package ae2.api.implementations.items;

/**
 * Marks a block whose machines take crafting patterns: a quick move of a crafting pattern may go
 * to it. It has no methods; the block's type is the whole answer.
 */
public interface ICraftingPatternQuickMoveHost {
}
