package ae2.crafting.graph;

import ae2.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

/**
 * One input of a pattern node: the key it takes per craft, and the node that makes that key, or
 * null when no pattern of the graph does.
 */
public record CraftingGraphEdge(AEKey inputKey, @Nullable CraftingGraphNode producer, long amountPerCraft) {
}
