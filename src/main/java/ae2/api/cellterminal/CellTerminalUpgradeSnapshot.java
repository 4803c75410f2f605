package ae2.api.cellterminal;

import ae2.util.CollectionLoops;

import java.util.List;
import java.util.Objects;

import net.minecraft.item.ItemStack;

/**
 * Cell Terminal client-cache-safe installed upgrade/card inventory for one storage cell.
 */
public record CellTerminalUpgradeSnapshot(List<ItemStack> slots) {

    public CellTerminalUpgradeSnapshot {
        // Fails fast on a null list or any null stack entry before the stored list is built.
        slots = CollectionLoops.mapImmutable(Objects.requireNonNull(slots, "slots"),
                stack -> Objects.requireNonNull(stack, "upgrade stack").func_77946_l());
    }
}
