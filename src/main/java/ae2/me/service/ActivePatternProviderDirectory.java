package ae2.me.service;

import ae2.api.networking.IGrid;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IGridService;
import ae2.api.networking.IGridServiceProvider;
import ae2.helpers.patternprovider.PatternContainer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Comparator;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern containers on the grid, in terminal order. Each container gets a key when it joins,
 * so a provider chooser can name the provider it picked and find it again later, while it is still
 * on this grid.
 */
public final class ActivePatternProviderDirectory implements IGridService, IGridServiceProvider {
    private final Reference2ObjectLinkedOpenHashMap<PatternContainer, IGridNode> containers = new Reference2ObjectLinkedOpenHashMap<>();
    private final Reference2LongOpenHashMap<PatternContainer> keys = new Reference2LongOpenHashMap<>();
    /** Keys are never reused, so a key of a provider that left cannot name a newcomer. */
    private long nextKey = 1L;

    public ActivePatternProviderDirectory(IGrid grid) {
    }

    @Override
    public void addNode(IGridNode node, @Nullable net.minecraft.nbt.NBTTagCompound data) {
        if (node.getOwner() instanceof PatternContainer container) {
            this.containers.put(container, node);
            if (!this.keys.containsKey(container)) {
                this.keys.put(container, this.nextKey++);
            }
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        if (node.getOwner() instanceof PatternContainer container && this.containers.get(container) == node) {
            this.containers.remove(container);
            this.keys.removeLong(container);
        }
    }

    /** The visible containers whose node is active, by their terminal sort order. */
    public List<PatternContainer> getActiveProviders() {
        var result = new ObjectArrayList<PatternContainer>();
        for (var entry : this.containers.reference2ObjectEntrySet()) {
            if (isActive(entry.getKey(), entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        result.sort(Comparator.comparingLong(PatternContainer::getTerminalSortOrder));
        return result;
    }

    /** How a chooser shows an active container, or null when it is not an active one of this grid. */
    @Nullable
    public ProviderDescriptor describeActive(PatternContainer container) {
        var node = this.containers.get(container);
        if (node == null || !isActive(container, node)) {
            return null;
        }
        var inventory = container.getTerminalPatternInventory();
        int free = 0;
        for (int slot = 0; slot < inventory.size(); slot++) {
            if (inventory.getStackInSlot(slot).func_190926_b()) {
                free++;
            }
        }
        return new ProviderDescriptor(new ProviderKey(this.keys.getLong(container)),
                container.getTerminalGroup().name(),
                container instanceof TileEntity tile ? tile.func_174877_v() : null, free);
    }

    /** The active container a key names, or null once it left the grid or went inactive. */
    @Nullable
    public PatternContainer resolveActive(ProviderKey key) {
        for (var entry : this.containers.reference2ObjectEntrySet()) {
            if (this.keys.getLong(entry.getKey()) == key.id()) {
                return isActive(entry.getKey(), entry.getValue()) ? entry.getKey() : null;
            }
        }
        return null;
    }

    private static boolean isActive(PatternContainer container, IGridNode node) {
        return node.isActive() && container.isVisibleInTerminal();
    }

    /** Names one container for as long as it stays on the grid. */
    public record ProviderKey(long id) {
    }

    /** One container as a chooser lists it: its key, group name, position (for tiles) and free slots. */
    public record ProviderDescriptor(ProviderKey key, ITextComponent name, @Nullable BlockPos pos, int freeSlots) {
    }
}
