/*
 * Drives Repo, the client's sorted and filtered view of a network's stock, with hand-made entries,
 * and at the end through a live dispatcher container on the host. The ISortSource reads this
 * test's mutable fields, so a test changes sortBy, sortDir, view or pins and then calls updateView
 * to make the repo read them again. shown lists the names in repo order, with "-" for an empty
 * place in a pinned row. PinnedKeys is static, so unpin clears it after every test.
 */
package ae2.client.gui.me.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.api.config.Actionable;
import ae2.api.config.PinDisplayMode;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.ViewItems;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKeyType;
import ae2.client.gui.widgets.ISortSource;
import ae2.client.gui.widgets.Scrollbar;
import ae2.container.SlotSemantics;
import ae2.container.me.common.GridInventoryEntry;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.helpers.InventoryAction;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** The terminal's client side: the network's stock in the grid, its view rules, and presses on it. */
class RepoTest {
    /**
     * Where the last test places its dispatcher.
     */
    private static final BlockPos POS = new BlockPos(2, 1, 0);
    static final Item ORE = new Item().setRegistryName("zmod", "ore");
    static final Item FRUIT = new Item().setRegistryName("amod", "fruit");

    static {
        ForgeRegistries.ITEMS.register(ORE);
        ForgeRegistries.ITEMS.register(FRUIT);
    }

    /**
     * Arguments are serial, item, name, amount stored and craftable. GOLD stores nothing but is
     * craftable, so the stored view drops it and the craftable view shows only it.
     */
    static final GridInventoryEntry IRON = entry(1, ORE, "Iron", 5, false);
    static final GridInventoryEntry GOLD = entry(2, ORE, "Gold", 0, true);
    static final GridInventoryEntry APPLE = entry(3, FRUIT, "Apple", 20, false);

    SortOrder sortBy = SortOrder.NAME;
    SortDir sortDir = SortDir.ASCENDING;
    ViewItems view = ViewItems.ALL;
    PinDisplayMode pins = PinDisplayMode.INLINE;
    final Scrollbar scrollbar = new Scrollbar(Scrollbar.BIG);
    /**
     * The repo asks this source for its settings on each view update, so a field changed
     * afterwards takes effect only at the next updateView.
     */
    final Repo repo = new Repo(scrollbar, new ISortSource() {
        public SortOrder getSortBy() {
            return sortBy;
        }

        public SortDir getSortDir() {
            return sortDir;
        }

        public ViewItems getSortDisplay() {
            return view;
        }

        public PinDisplayMode getPinDisplayMode() {
            return pins;
        }

        public Set<AEKeyType> getSortKeyTypes() {
            return Set.of(AEKeyType.items());
        }
    });

    /**
     * The custom display name gives entries of the same item different keys and the names that
     * sorting and search use.
     */
    static GridInventoryEntry entry(long serial, Item item, String name, long stored, boolean craftable) {
        var stack = new ItemStack(item);
        var display = new NBTTagCompound();
        display.func_74778_a("Name", name);
        var tag = new NBTTagCompound();
        tag.func_74782_a("display", display);
        stack.func_77982_d(tag);
        return new GridInventoryEntry(serial, AEItemKey.of(stack), stored, craftable);
    }

    List<String> shown() {
        var names = new java.util.ArrayList<String>();
        // Goes on while entries exist or while the index is still within the pinned rows, assuming
        // a row size of 2; with one pinned row, indexes 0 and 1 are always listed even when one
        // place is empty.
        for (int i = 0; repo.get(i) != null || i < repo.getPinnedRowCount() * 2; i++) {
            var entry = repo.get(i);
            names.add(entry == null ? "-" : entry.what().getDisplayName().func_150260_c());
        }
        return names;
    }

    @AfterEach
    void unpin() {
        PinnedKeys.getPinnedKeys().clear();
    }

    @Test
    void viewModeSearchAndSortOrderDecideWhatShowsWhere() {
        // Two columns and three rows, so all three entries fit without scrolling.
        repo.setRowSize(2);
        repo.setTerminalRows(3);
        // The first update passes true with the whole stock; later calls pass false with only the
        // changed entries, and entries not named keep their place.
        repo.handleUpdate(true, List.of(IRON, GOLD, APPLE));
        // Name order, ascending.
        assertEquals(List.of("Apple", "Gold", "Iron"), shown());
        view = ViewItems.STORED;
        repo.updateView();
        assertEquals(List.of("Apple", "Iron"), shown());
        view = ViewItems.CRAFTABLE;
        repo.updateView();
        assertEquals(List.of("Gold"), shown());
        view = ViewItems.ALL;
        sortBy = SortOrder.AMOUNT;
        sortDir = SortDir.DESCENDING;
        repo.updateView();
        // Amount descending: 20, 5, then 0.
        assertEquals(List.of("Apple", "Iron", "Gold"), shown());
        sortBy = SortOrder.MOD;
        sortDir = SortDir.ASCENDING;
        repo.updateView();
        // Mod ascending puts amod's Apple first; the two zmod entries then come out as Gold and
        // Iron.
        assertEquals(List.of("Apple", "Gold", "Iron"), shown());
        repo.setSearchString("@zmod i");
        repo.updateView();
        // "@zmod" keeps the zmod entries, and the term "i" must then appear in the name, which
        // Iron has and Gold hasn't.
        assertEquals(List.of("Iron"), shown());
    }

    @Test
    void pinsSortedToTopTakeWholeRowsAndAPausedViewKeepsItsOrder() {
        repo.setRowSize(2);
        repo.setTerminalRows(2);
        // The user pin is set before the update, so Iron is pinned when the stock arrives.
        PinnedKeys.pinKey(IRON.what(), PinnedKeys.PinReason.USER);
        pins = PinDisplayMode.SORT_TOP;
        repo.handleUpdate(true, List.of(IRON, GOLD, APPLE));
        // SORT_TOP gives pins whole rows: one pin in rows of two fills one pinned row and leaves
        // its second place empty.
        assertEquals(1, repo.getPinnedRowCount());
        // After the pinned row the rest follow in name order: Apple, then Gold.
        assertEquals(List.of("Iron", "-", "Apple", "Gold"), shown());
        var slot = new RepoSlot(repo, 1, 0, 0);
        // Index 1 is the empty place of the pinned row, which counts as an empty user-pin slot.
        assertTrue(slot.isEmptyUserPinSlot());
        assertTrue(new RepoSlot(repo, 0, 0, 0).isUserPinSlot());
        // Index 2 is Apple in the normal rows, which isn't a pin slot.
        assertFalse(new RepoSlot(repo, 2, 0, 0).isEmptyUserPinSlot());

        // Paused: Apple drops below Gold by amount, but the view only refreshes amounts in place.
        sortBy = SortOrder.AMOUNT;
        repo.setPaused(true);
        // An incremental update of only Apple, now holding 1.
        repo.handleUpdate(false, List.of(entry(3, FRUIT, "Apple", 1, false)));
        assertEquals(List.of("Iron", "-", "Apple", "Gold"), shown());
        // The paused view still changes Apple's amount in its old place.
        assertEquals(1, repo.get(2).storedAmount());
        repo.setPaused(false);
        repo.updateView();
        // Unpaused and sorted by amount ascending, Gold (0) now comes before Apple (1).
        assertEquals(List.of("Iron", "-", "Gold", "Apple"), shown());
    }

    @Test
    void anEntryWithNothingLeftGoesAndStockEndsAPendingJob() {
        // PendingCraftingJobs is static; Gold is marked as having a job before any stock arrives.
        PendingCraftingJobs.jobStarted(GOLD.what());
        repo.handleUpdate(true, List.of(IRON, GOLD));
        // Gold arrives with nothing stored, so the job stays pending.
        assertTrue(PendingCraftingJobs.hasPendingJob(GOLD.what()));
        repo.handleUpdate(false, List.of(entry(1, ORE, "Iron", 0, false), entry(2, ORE, "Gold", 3, true)));
        // Iron dropped to 0 and isn't craftable, so it leaves the repo, and an interaction aimed
        // at it finds nothing.
        assertNull(repo.getByKey(IRON.what()));
        assertNull(repo.resolveInteractionEntry(IRON));
        // Stock for Gold arriving ends its pending job.
        assertFalse(PendingCraftingJobs.hasPendingJob(GOLD.what()));
    }

    /** Left and right presses take and put back, the wheel puts one back, Alt pins, a shift click stores. */
    @Test
    void pressesOnTheGridMoveStockAndAltPins() {
        ExampleHost.start();
        ExampleHost.SERVER_WORLD.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        TilePatternStarmapDispatcher tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(
                ExampleHost.SERVER_WORLD, POS);
        // Using the block opens the starmap container on both sides; both are read right after.
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(POS));
        var server = (ContainerStarmap) ExampleHost.PLAYER.field_71070_bA;
        var client = (ContainerStarmap) ExampleHost.CLIENT_PLAYER.field_71070_bA;
        var blank = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
        // Ten blank patterns go into the dispatcher's own inventory, which is the stock this grid
        // shows.
        tile.getInventory().insert(blank, 10, Actionable.MODULATE, IActionSource.empty());

        this.pins = PinDisplayMode.SORT_TOP;
        repo.setRowSize(9);
        repo.setTerminalRows(3);
        // The client container now feeds its updates into this test's repo instead of a screen's.
        client.setClientRepo(repo);
        // One server tick sends the stock to the client repo.
        ExampleHost.SERVER_WORLD.func_72835_b();
        // Index 0 of the grid; with no pins it holds the blank patterns.
        var slot = new RepoSlot(repo, 0, 8, 18);
        assertEquals(blank, slot.getEntry().what());
        assertEquals(10, slot.getEntry().storedAmount());

        var interaction = new TerminalGridInteraction(client, repo, () -> true, () -> false, repo::updateView);
        // A left press picks up the whole stack of ten onto the cursor on both sides.
        interaction.handleRepoSlotMouseClick(slot, 0, ClickType.PICKUP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(10, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        assertEquals(10, ExampleHost.CLIENT_PLAYER.field_71071_by.func_70445_o().func_190916_E());
        // Nothing is left and blank patterns aren't craftable, so the entry is gone from the grid.
        assertNull(slot.getEntry());
        // A right press on the empty grid puts one of the carried stack back, and so does the wheel.
        interaction.handleRepoSlotMouseClick(slot, 1, ClickType.PICKUP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        // The right press on the empty grid stores one, which leaves nine carried.
        assertEquals(1, slot.getEntry().storedAmount());
        assertEquals(9, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        // The wheel's action is sent straight to the container with the entry's serial; one more
        // moves from the hand to the network.
        client.handleInteraction(slot.getEntry().serial(), InventoryAction.ROLL_UP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(2, slot.getEntry().storedAmount());
        assertEquals(8, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());

        // Alt and a press pin the key: it moves into the pinned row.
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, true);
        interaction.handleRepoSlotMouseClick(slot, 0, ClickType.PICKUP);
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, false);
        // The press with Alt down pins the key instead of taking stock, which opens a pinned row.
        assertEquals(1, repo.getPinnedRowCount());
        assertTrue(slot.isUserPinSlot());
        // Pins and the carried stack are cleared so the shift click below starts from a plain grid
        // and an empty hand.
        PinnedKeys.getPinnedKeys().clear();
        ExampleHost.PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);

        // A shift click on a stack of the player's inventory puts it into the network.
        var stack = server.getSlots(SlotSemantics.PLAYER_INVENTORY).getFirst();
        // Five blank patterns in the first player-inventory slot of the server container.
        stack.func_75215_d(AEItems.BLANK_PATTERN.stack(5));
        Minecraft.func_71410_x().field_71442_b.func_187098_a(client.field_75152_c, stack.field_75222_d, 0,
                ClickType.QUICK_MOVE, ExampleHost.CLIENT_PLAYER);
        // The shift click moves all five out of the slot.
        assertTrue(stack.func_75211_c().func_190926_b());
        // Two left on the grid after the presses, plus five from the shift click, make seven.
        assertEquals(7, tile.getInventory().extract(blank, 64, Actionable.SIMULATE, IActionSource.empty()));
        // The dispatcher is removed and the world ticked once, so the next test doesn't find it.
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_72835_b();
    }
}
