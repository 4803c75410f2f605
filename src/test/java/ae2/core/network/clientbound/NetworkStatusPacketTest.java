/*
 * Checks that a grid's network status reaches the network status container on the client, both
 * through the real server path with placed machines and through acceptStatusPage called directly.
 * The status(n) helper builds snapshots that compare equal by content, so a status reassembled
 * from pages can be checked with equals. The second test feeds pages out of order, for the wrong
 * window, out of range, stale, and from another grid, to show which ones the container keeps.
 */
package ae2.core.network.clientbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.api.stacks.AEItemKey;
import ae2.client.gui.implementations.GuiNetworkStatus;
import ae2.container.GuiIds;
import ae2.container.implementations.ContainerNetworkStatus;
import ae2.container.networking.NetworkStatus;
import ae2.core.definitions.AEBlocks;
import ae2.core.gui.GuiOpener;

import examplehost.ExampleHost;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;

import org.junit.jupiter.api.Test;

/** A grid's status reaches the client's open network status container in pages. */
class NetworkStatusPacketTest {

    /**
     * Builds n groups, all with the same IO port key and with counts 1 to n. Two calls with the
     * same n give equal statuses.
     */
    private static NetworkStatus status(int kinds) {
        var groups = new ArrayList<NetworkStatus.MachineGroup>();
        for (int i = 0; i < kinds; i++) {
            groups.add(new NetworkStatus.MachineGroup(AEItemKey.of(AEBlocks.IO_PORT.stack()), i + 1));
        }
        return new NetworkStatus(groups);
    }

    @Test
    void theGridsStatusReachesTheOpenScreen() {
        ExampleHost.start();
        ExampleHost.PLAYER.func_70107_b(501.5, 81, 501.5);
        var assembler = PlayerActions.place(AEBlocks.MOLECULAR_ASSEMBLER, new BlockPos(500, 80, 500));
        PlayerActions.place(AEBlocks.PATTERN_PROVIDER, new BlockPos(501, 80, 500));
        PlayerActions.place(AEBlocks.PATTERN_PROVIDER, new BlockPos(502, 80, 500));
        // Opens the screen on the assembler's tile, which shares a grid with the two adjacent
        // pattern providers.
        GuiOpener.openGui(ExampleHost.PLAYER, GuiIds.GuiKey.NETWORK_STATUS,
                ExampleHost.SERVER_WORLD.func_175625_s(assembler));
        assertInstanceOf(GuiNetworkStatus.class, Minecraft.func_71410_x().field_71462_r);
        ExampleHost.SERVER.func_71217_p();

        var client = assertInstanceOf(ContainerNetworkStatus.class, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        // The expected list has the two pattern providers before the single assembler, so this
        // comparison also fixes the order of the groups.
        assertEquals(List.of(new NetworkStatus.MachineGroup(AEItemKey.of(AEBlocks.PATTERN_PROVIDER.stack()), 2),
                new NetworkStatus.MachineGroup(AEItemKey.of(AEBlocks.MOLECULAR_ASSEMBLER.stack()), 1)),
                client.getStatus().groups());

        // A page that fails to read comes out with window -1 and no status, and is refused.
        var broken = new NetworkStatusPacket(client.field_75152_c, 7, 1, 1, 1, false, status(1), false);
        var bytes = Unpooled.buffer();
        broken.write(bytes);
        var received = new NetworkStatusPacket();
        received.read(bytes);
        received.handleClient(Minecraft.func_71410_x());
        // The two groups from the real status are still there, so the unreadable page replaced
        // nothing.
        assertEquals(2, client.getStatus().groups().size());
        ExampleHost.PLAYER.func_71053_j();
    }

    @Test
    void pagesOfTheNewestSnapshotAreJoinedAndOthersRefused() {
        ExampleHost.start();
        // Built directly with a null second argument, with no host or screen. Only the page logic
        // is exercised.
        var container = new ContainerNetworkStatus(ExampleHost.CLIENT_PLAYER.field_71071_by, null);
        // Forty groups at 32 per page gives two pages, 32 and then 8.
        var pages = status(40).pages(32);
        assertEquals(2, pages.size());
        // The second page arrives first. The status stays null until the page at index 0 is also
        // there.
        container.acceptStatusPage(0, 3, 2, 1, 2, false, pages.get(1), false);
        assertNull(container.getStatus());
        // Three pages follow that must be refused: one for window 1 instead of 0, one at index 2
        // of 2, and one with no status. None of them completes the snapshot.
        container.acceptStatusPage(1, 3, 2, 0, 2, false, pages.get(0), false);
        container.acceptStatusPage(0, 3, 2, 2, 2, false, pages.get(0), false);
        container.acceptStatusPage(0, 3, 2, 0, 2, false, null, false);
        assertNull(container.getStatus());
        container.acceptStatusPage(0, 3, 2, 0, 2, false, pages.get(0), false);
        // Once the first page arrives, the two pages join into the full forty groups, even though
        // they arrived in reverse order.
        assertEquals(status(40), container.getStatus());

        // An older snapshot of the same grid is refused; another grid's starts over.
        container.acceptStatusPage(0, 3, 1, 0, 1, false, status(1), false);
        assertEquals(status(40), container.getStatus());
        // Grid 4 has not been seen before, so it replaces grid 3's status. Its page is only the
        // oversize flag, with no groups, so the status becomes null.
        container.acceptStatusPage(0, 4, 1, 0, 1, true, null, false);
        assertTrue(container.isOversize());
        assertNull(container.getStatus());
        // A newer snapshot of grid 4 with real groups clears the oversize flag and shows the
        // groups.
        container.acceptStatusPage(0, 4, 2, 0, 1, false, status(2), false);
        assertFalse(container.isOversize());
        assertEquals(status(2), container.getStatus());
    }
}
