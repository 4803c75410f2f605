package ae2.api.storage.cells;

import ae2.items.storage.StorageCellTooltipComponent;

import java.util.Optional;

import net.minecraft.item.ItemStack;

/**
 * An item whose tooltip shows an image of what the stack holds (a storage cell's contents and
 * upgrades) below its text.
 */
public interface IStackTooltipDataProvider {
    /**
     * The image data for the stack, or empty when it has nothing to show.
     */
    Optional<StorageCellTooltipComponent> getTooltipImage(ItemStack stack);
}
