package ae2.client.gui.me.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import java.util.Set;

import net.minecraft.inventory.ClickType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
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

    @Test
    void pressesOnTheGridMoveStockAndAltPins() {
        ExampleHost.start();
        var block = AEBlocks.PATTERN_STARMAP_DISPATCHER.block();
        ExampleHost.SERVER_WORLD.func_175656_a(POS, block.func_176223_P());
        TilePatternStarmapDispatcher tile = block.getTileEntity(ExampleHost.SERVER_WORLD, POS);
        assertTrue(block.func_180639_a(ExampleHost.SERVER_WORLD, POS, block.func_176223_P(), ExampleHost.PLAYER,
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        var server = (ContainerStarmap) ExampleHost.PLAYER.field_71070_bA;
        var client = new ContainerStarmap(ExampleHost.CLIENT_PLAYER.field_71071_by,
                (TilePatternStarmapDispatcher) ExampleHost.CLIENT_WORLD.func_175625_s(POS));
        client.field_75152_c = server.field_75152_c;
        ExampleHost.CLIENT_PLAYER.field_71070_bA = client;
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
        assertEquals(10, ExampleHost.CLIENT_PLAYER.field_71071_by.func_70445_o().func_190916_E());
        assertNull(slot.getEntry());
        // A right press on the empty grid puts one of the carried stack back.
        interaction.handleRepoSlotMouseClick(slot, 1, ClickType.PICKUP);
        ExampleHost.SERVER_WORLD.func_72835_b();
        assertEquals(1, slot.getEntry().storedAmount());
        assertEquals(9, ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E());

        // Alt and a press pin the key: it moves into the pinned row.
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, true);
        interaction.handleRepoSlotMouseClick(slot, 0, ClickType.PICKUP);
        Keyboard.setKeyDown(Keyboard.KEY_LMENU, false);
        assertEquals(1, repo.getPinnedRowCount());
        assertTrue(slot.isUserPinSlot());
        PinnedKeys.getPinnedKeys().clear();
        ExampleHost.PLAYER.field_71071_by.func_70437_b(net.minecraft.item.ItemStack.field_190927_a);
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_72835_b();
    }
}
