/*
 * Keeps the client's copy of one container's pattern slots, sized by the slot count it is built
 * with, and maps a stored pattern to the stack its slot should show.
 */
package ae2.client.gui.me.patternaccess;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.inventories.InternalInventory;
import ae2.api.stacks.GenericStack;
import ae2.util.inv.AppEngInternalInventory;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * The client's copy of one pattern container in the pattern access terminal: its pattern slots,
 * which the server fills.
 */
public class PatternContainerEntry {
    private final AppEngInternalInventory inventory;

    public PatternContainerEntry(int slots) {
        this.inventory = new AppEngInternalInventory(null, slots, 1);
    }

    public InternalInventory getInventory() {
        return this.inventory;
    }

    /**
     * What a slot shows of the pattern it holds: the item the pattern makes, so that the terminal
     * reads as a list of products; a stack that is no pattern (or makes no item) shows itself.
     */
    public ItemStack getPatternDisplayStack(ItemStack pattern, World world) {
        // Decoding needs the world; a null result means the stack is not a pattern this world can
        // read, so it is shown unchanged.
        var details = PatternDetailsHelper.decodePattern(pattern, world);
        if (details == null) {
            return pattern;
        }
        var output = GenericStack.wrapInItemStack(details.getPrimaryOutput());
        // An output that wraps to an empty stack also falls back to the pattern.
        return output.func_190926_b() ? pattern : output;
    }
}
