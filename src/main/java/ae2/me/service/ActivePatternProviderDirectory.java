/*
 * Tracks the nodes whose owner is a PatternContainer and answers which of them are active and
 * visible, sorted for terminals. Screens name a container by a ProviderKey built from its
 * dimension and block position, and resolveActive turns such a key back into a current container
 * by scanning the active list. describeActive and resolveActive both rebuild and sort that list on
 * every call.
 */
package ae2.me.service;

import ae2.api.networking.IGridNode;
import ae2.api.networking.IGridService;
import ae2.api.networking.IGridServiceProvider;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.parts.AEBasePart;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern containers on the grid, in terminal order.
 */
public final class ActivePatternProviderDirectory implements IGridService, IGridServiceProvider {
    /**
     * Keyed by container, so a container that reports a second node replaces the first.
     */
    private final Reference2ObjectLinkedOpenHashMap<PatternContainer, IGridNode> containers = new Reference2ObjectLinkedOpenHashMap<>();

    @Override
    public void addNode(IGridNode node, @Nullable NBTTagCompound data) {
        if (node.getOwner() instanceof PatternContainer container) {
            this.containers.put(container, node);
        }
    }

    @Override
    public void removeNode(IGridNode node) {
        // The identity check makes removing an older node do nothing once the container has been
        // added again with a newer one.
        if (node.getOwner() instanceof PatternContainer container && this.containers.get(container) == node) {
            this.containers.remove(container);
        }
    }

    /** The visible containers whose node is active, by their terminal sort order. */
    public List<PatternContainer> getActiveProviders() {
        var result = new ObjectArrayList<PatternContainer>();
        for (var entry : this.containers.reference2ObjectEntrySet()) {
            // Inactive or hidden containers stay in the map and are only left out here, so they
            // show up again once they qualify.
            if (entry.getValue().isActive() && entry.getKey().isVisibleInTerminal()) {
                result.add(entry.getKey());
            }
        }
        result.sort(Comparator.comparingLong(PatternContainer::getTerminalSortOrder));
        return result;
    }

    /** What a provider chooser shows of an active container, or null for one not active here. */
    @Nullable
    public ProviderDescriptor describeActive(PatternContainer container) {
        var key = ProviderKey.of(container);
        // A container with no tile in a world gets no key and so is never described.
        if (key == null || !this.getActiveProviders().contains(container)) {
            return null;
        }
        return new ProviderDescriptor(key, container.getTerminalGroup().name());
    }

    /** The active container a key names, or null when it is gone or no longer active. */
    @Nullable
    public PatternContainer resolveActive(ProviderKey key) {
        for (var container : this.getActiveProviders()) {
            if (key.equals(ProviderKey.of(container))) {
                return container;
            }
        }
        return null;
    }

    /**
     * Names a container by where it is (dimension and block), so that a choice made on a screen
     * still finds it after the grid was rebuilt.
     */
    public record ProviderKey(int dimension, BlockPos pos) {
        @Nullable
        static ProviderKey of(PatternContainer container) {
            // A part container is keyed by the tile it sits in, so containers in one block share a
            // key and resolveActive returns the first of them in sort order.
            TileEntity tile = container instanceof TileEntity t ? t
                    : container instanceof AEBasePart part ? part.getTileEntity() : null;
            if (tile == null || tile.func_145831_w() == null) {
                return null;
            }
            return new ProviderKey(tile.func_145831_w().field_73011_w.func_186058_p().func_186068_a(),
                    tile.func_174877_v());
        }

        /** The key as one number, as a screen refers to it. */
        public long pinKey() {
            // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, masking
            // off higher bits; for example pos (1, 2, 3) gives 1 shifted by 38 plus 3 shifted by
            // 12 plus 2, which is 274877919234, and x of -1 fills all 26 of its bits.
            long packed = ((long) this.pos.func_177958_n() & 0x3FFFFFFL) << 38
                    | ((long) this.pos.func_177952_p() & 0x3FFFFFFL) << 12
                    | (long) this.pos.func_177956_o() & 0xFFFL;
            // The product wraps on overflow; with dimension 0 the example above gives 274877919234
            // times 31, which is 8521215496254.
            return packed * 31L + this.dimension;
        }
    }

    /** A chooser entry: the key and the shown name. */
    public record ProviderDescriptor(ProviderKey key, ITextComponent name) {
    }
}
