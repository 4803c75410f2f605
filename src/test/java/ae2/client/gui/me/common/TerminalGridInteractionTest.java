package ae2.client.gui.me.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.helpers.InventoryAction;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.math.BlockPos;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** The terminal's client side on a dispatcher: the network's stock in the grid and presses on it. */
class TerminalGridInteractionTest {
    private static final BlockPos POS = new BlockPos(2, 1, 0);

    static final ISortSource BY_NAME = new ISortSource() {
        public SortOrder getSortBy() {
            return SortOrder.NAME;
        }

        public SortDir getSortDir() {
            return SortDir.ASCENDING;
        }

        public ViewItems getSortDisplay() {
            return ViewItems.ALL;
        }

        public PinDisplayMode getPinDisplayMode() {
            return PinDisplayMode.SORT_TOP;
        }

        public Set<AEKeyType> getSortKeyTypes() {
            return Set.of(AEKeyType.items());
        }
    };

    /** M9: left and right presses take and put back, the wheel puts one back, Alt pins, a shift click stores. */
    @Test
    void pressesOnTheGridMoveStockAndAltPins() {
        ExampleHost.start();
        ExampleHost.SERVER_WORLD.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        TilePatternStarmapDispatcher tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(
                ExampleHost.SERVER_WORLD, POS);
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(POS));
        var server = (ContainerStarmap) ExampleHost.PLAYER.field_71070_bA;
        var client = (ContainerStarmap) ExampleHost.CLIENT_PLAYER.field_71070_bA;
        var blank = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
        tile.getInventory().insert(blank, 10, Actionable.MODULATE, IActionSource.empty());

        var repo = new Repo(new Scrollbar(Scrollbar.BIG), BY_NAME);
        repo.setRowSize(9);
        repo.setTerminalRows(3);
        client.setClientRepo(repo);
        ExampleHost.SERVER_WORLD.func_72835_b();
        var slot = new RepoSlot(repo, 0, 8, 18);
        assertEquals(blank, slot.getEntry().what());
        assertEquals(10, slot.getEntry().storedAmount());

        var interaction = new TerminalGridInteraction(client, repo, () -> true, () -> false, repo::updateView);
        interaction.handleRepoSlotMouseClick(slot, 0, ClickType.PICKUP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(10, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        assertEquals(10, ExampleHost.CLIENT_PLAYER.field_71071_by.func_70445_o().func_190916_E());
        assertNull(slot.getEntry());
        // A right press on the empty grid puts one of the carried stack back, and so does the wheel.
        interaction.handleRepoSlotMouseClick(slot, 1, ClickType.PICKUP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(1, slot.getEntry().storedAmount());
        assertEquals(9, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());
        client.handleInteraction(slot.getEntry().serial(), InventoryAction.ROLL_UP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(2, slot.getEntry().storedAmount());
        assertEquals(8, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());

        // Alt and a press pin the key: it moves into the pinned row.
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, true);
        interaction.handleRepoSlotMouseClick(slot, 0, ClickType.PICKUP);
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, false);
        assertEquals(1, repo.getPinnedRowCount());
        assertTrue(slot.isUserPinSlot());
        PinnedKeys.clearPinnedKeys();
        ExampleHost.PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);

        // A shift click on a stack of the player's inventory puts it into the network.
        var stack = server.getSlots(SlotSemantics.PLAYER_INVENTORY).getFirst();
        stack.func_75215_d(AEItems.BLANK_PATTERN.stack(5));
        Minecraft.func_71410_x().field_71442_b.func_187098_a(client.field_75152_c, stack.field_75222_d, 0,
                ClickType.QUICK_MOVE, ExampleHost.CLIENT_PLAYER);
        assertTrue(stack.func_75211_c().func_190926_b());
        assertEquals(7, tile.getInventory().extract(blank, 64, Actionable.SIMULATE, IActionSource.empty()));
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_72835_b();
    }
}
