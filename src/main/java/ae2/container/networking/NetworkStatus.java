/*
 * Builds a summary of a grid by counting the nodes owned by tile entities, grouped by the item key
 * of a stack made from each tile. The groups are sorted so that equal grids yield equal lists.
 * pages and join split the group list and rebuild it without changing its order. read and write
 * move it over a packet buffer as a count, then a tag and a count for each group.
 */
package ae2.container.networking;

import ae2.api.stacks.AEItemKey;
import ae2.me.Grid;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntity;

/**
 * What a grid is made of: its devices grouped by the item they are placed from, with how many of
 * each. A status can be cut into pages and joined again.
 */
public record NetworkStatus(List<MachineGroup> groups) {

    public record MachineGroup(AEItemKey display, int count) {
    }

    /** The grid's devices, the most numerous kind first, then by item id, so equal grids compare equal. */
    public static NetworkStatus fromGrid(Grid grid) {
        var counts = new Object2IntOpenHashMap<AEItemKey>();
        for (var node : grid.getNodes()) {
            // Nodes whose owner is not a tile entity are not counted.
            if (node.getOwner() instanceof TileEntity tile) {
                var stack = new ItemStack(tile.func_145838_q());
                // A tile whose stack comes out empty is skipped.
                if (!stack.func_190926_b()) {
                    counts.addTo(AEItemKey.of(stack), 1);
                }
            }
        }
        var groups = new ObjectArrayList<MachineGroup>(counts.size());
        counts.object2IntEntrySet().forEach(e -> groups.add(new MachineGroup(e.getKey(), e.getIntValue())));
        // Ties in count are broken by the key's string form, so two kinds with 3 each always come
        // out in the same order.
        groups.sort(Comparator.comparingInt(MachineGroup::count).reversed()
                .thenComparing(group -> group.display().toString()));
        return new NetworkStatus(groups);
    }

    /** Cuts the status into pages of at most pageSize groups; an empty status is one empty page. */
    public List<NetworkStatus> pages(int pageSize) {
        var pages = new ObjectArrayList<NetworkStatus>();
        // The start == 0 test makes an empty status yield one empty page; 10 groups with pageSize
        // 4 give pages of 4, 4 and 2.
        for (int start = 0; start < this.groups.size() || start == 0; start += pageSize) {
            // Each page copies its slice instead of keeping a view of this list.
            pages.add(new NetworkStatus(List.copyOf(
                    this.groups.subList(start, Math.min(this.groups.size(), start + pageSize)))));
        }
        return pages;
    }

    /** Joins pages back into one status, in page order. */
    public static NetworkStatus join(NetworkStatus[] pages) {
        var groups = new ObjectArrayList<MachineGroup>();
        for (var page : pages) {
            groups.addAll(page.groups);
        }
        return new NetworkStatus(groups);
    }

    public static NetworkStatus read(PacketBuffer data) {
        int size = data.func_150792_a();
        // The starting capacity is capped at 256, so a large count read from the buffer does not
        // allocate everything up front; the list still grows to size.
        var groups = new ObjectArrayList<MachineGroup>(Math.min(size, 256));
        for (int i = 0; i < size; i++) {
            AEItemKey display;
            try {
                display = AEItemKey.fromTag(data.func_150793_b());
            } catch (IOException e) {
                // A failed read is rethrown unchecked, since the method declares no IOException.
                throw new UncheckedIOException(e);
            }
            // A key that cannot be resolved fails the whole read instead of dropping one group.
            if (display == null) {
                throw new IllegalArgumentException("Unknown device item in a network status");
            }
            groups.add(new MachineGroup(display, data.func_150792_a()));
        }
        return new NetworkStatus(groups);
    }

    public void write(PacketBuffer data) {
        // The order must match read: the count, then a tag and a count for each group.
        data.func_150787_b(this.groups.size());
        for (var group : this.groups) {
            data.func_150786_a(group.display().toTag());
            data.func_150787_b(group.count());
        }
    }
}
