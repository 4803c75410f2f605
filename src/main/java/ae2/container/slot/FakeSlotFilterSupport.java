/*
 * Holds static filter-slot helpers; getEmptyingAction always returns null, so no emptying is
 * offered, whatever the slot or carried stack.
 */
package ae2.container.slot;

import ae2.api.behaviors.EmptyingAction;

import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The filter-slot rules screens share with the server's fake slots.
 */
public final class FakeSlotFilterSupport {
    /**
     * Private, since the class holds only static helpers.
     */
    private FakeSlotFilterSupport() {
    }

    /**
     * What the carried stack would set the filter to if emptied into it, or null when it holds
     * nothing to empty. Emptying reads a container item's contents as a key of another type (a
     * fluid in a bucket); the mod registers no key type besides items, and an item holds no keys,
     * so there is never anything to empty.
     */
    @Nullable
    public static EmptyingAction getEmptyingAction(Slot slot, ItemStack carried) {
        return null;
    }
}
