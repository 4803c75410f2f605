/*
 * Exercises AppEngInternalInventory through its public calls: bulk adds and their simulation,
 * per-slot limits and a filter, saving and loading slots by tag, and the vanilla container view.
 * Each test builds its own inventory from a change callback or null, a slot count and a per-slot
 * limit, then checks stack sizes slot by slot.
 */
package ae2.api.inventories;

import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.util.inv.AppEngInternalInventory;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

/** The slot rules of the mod's inventories, which the starmap's transfers rest on. */
class InternalInventoryTest {
    private static final Item STONE = item("inventory_stone");
    private static final Item DIRT = item("inventory_dirt");

    @Test
    void addingTopsUpEqualStacksFirstAndSimulatingChangesNothing() {
        var changes = new int[1];
        var inventory = new AppEngInternalInventory(() -> changes[0]++, 3, 64);
        inventory.setItemDirect(2, new ItemStack(STONE, 60));
        long version = inventory.getContentsVersion();

        // All 70 fit, so the simulated add returns nothing left. The version is still the one read
        // before, and the callback has run once in all, so the simulation changed no contents.
        var left = inventory.simulateAdd(new ItemStack(STONE, 70));
        assertEquals(0, left.func_190916_E());
        assertEquals(version, inventory.getContentsVersion());
        assertEquals(1, changes[0]);

        // 4 top up slot 2, 64 fill slot 0, 2 go to slot 1; of 200 more, 62 fit.
        assertTrue(inventory.addItems(new ItemStack(STONE, 70)).func_190926_b());
        assertEquals(64, inventory.getStackInSlot(2).func_190916_E());
        assertEquals(64, inventory.getStackInSlot(0).func_190916_E());
        assertEquals(2, inventory.getStackInSlot(1).func_190916_E());
        assertEquals(138, inventory.addItems(new ItemStack(STONE, 200)).func_190916_E());
    }

    @Test
    void slotsRefuseOtherItemsFilteredItemsAndWhatIsPastTheirLimit() {
        // Each slot holds at most 1, and the filter refuses dirt.
        var inventory = new AppEngInternalInventory(null, 2, 1).setFilter(stack -> stack.func_77973_b() != DIRT);
        // Of 2 stone only 1 fits, so 1 comes back. A simulated stone into the now full slot also
        // comes back whole.
        assertEquals(1, inventory.insertItem(0, new ItemStack(STONE, 2), false).func_190916_E());
        assertEquals(1, inventory.insertItem(0, new ItemStack(STONE, 1), true).func_190916_E());
        assertEquals(1, inventory.insertItem(1, new ItemStack(DIRT, 1), false).func_190916_E());
        assertTrue(inventory.getStackInSlot(1).func_190926_b());

        // The one-slot view takes from the same storage: asking for 5 yields the single stone and
        // empties slot 0, after which the iterator finds no stack in either slot.
        var one = inventory.getSlotInv(0);
        assertEquals(1, one.extractItem(0, 5, false).func_190916_E());
        assertTrue(inventory.getStackInSlot(0).func_190926_b());
        assertFalse(inventory.iterator().hasNext());
    }

    @Test
    void savedSlotsLoadIntoTheSameSlots() {
        var inventory = new AppEngInternalInventory(null, 3, 64);
        inventory.setItemDirect(2, new ItemStack(STONE, 5));
        var tag = new NBTTagCompound();
        inventory.writeToNBT(tag, "inv");
        var loaded = new AppEngInternalInventory(null, 3, 64);
        // Dirt in slot 0 before loading shows that reading replaces every slot instead of merging,
        // clearing a slot the tag has nothing for.
        loaded.setItemDirect(0, new ItemStack(DIRT, 1));
        loaded.readFromNBT(tag, "inv");
        assertTrue(loaded.getStackInSlot(0).func_190926_b());
        assertEquals(5, loaded.getStackInSlot(2).func_190916_E());
    }

    /** The vanilla IInventory view reads and writes the slots themselves. */
    @Test
    void theContainerViewWorksOnTheSlots() {
        var inventory = new AppEngInternalInventory(null, 2, 16);
        var view = inventory.toContainer();
        assertTrue(view.func_191420_l());
        view.func_70299_a(1, new ItemStack(STONE, 10));
        assertFalse(view.func_191420_l());
        // After 10 stone go in through the view, taking 4 leaves 6 in the inventory, and taking
        // the slot returns those 6. The view's limit is the 16 given to the constructor.
        assertEquals(4, view.func_70298_a(1, 4).func_190916_E());
        assertEquals(6, inventory.getStackInSlot(1).func_190916_E());
        assertEquals(6, view.func_70304_b(1).func_190916_E());
        assertTrue(inventory.getStackInSlot(1).func_190926_b());
        assertEquals(16, view.func_70297_j_());
    }
}
