package ae2.me.service;

import ae2.api.networking.IGrid;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IGridService;
import ae2.api.networking.IGridServiceProvider;
import ae2.helpers.patternprovider.PatternContainer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern containers on the grid, in terminal order.
 */
public final class ActivePatternProviderDirectory implements IGridService, IGridServiceProvider {
    private final Reference2ObjectLinkedOpenHashMap<PatternContainer, IGridNode> containers = new Reference2ObjectLinkedOpenHashMap<>();

    public ActivePatternProviderDirectory(IGrid grid) {
    }

    @Override
    public void addNode(IGridNode node, @Nullable net.minecraft.nbt.NBTTagCompound data) {
        if (node.getOwner() instanceof PatternContainer container) {
            this.containers.put(container, node);
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        if (node.getOwner() instanceof PatternContainer container && this.containers.get(container) == node) {
            this.containers.remove(container);
        }
    }

    /** The visible containers whose node is active, by their terminal sort order. */
    public List<PatternContainer> getActiveProviders() {
        var result = new ObjectArrayList<PatternContainer>();
        for (var entry : this.containers.reference2ObjectEntrySet()) {
            if (entry.getValue().isActive() && entry.getKey().isVisibleInTerminal()) {
                result.add(entry.getKey());
            }
        }
        result.sort(Comparator.comparingLong(PatternContainer::getTerminalSortOrder));
        return result;
    }
}
