/*
 * Checks how ingredients dragged out of HEI land on the mod's screens. A minimal container with
 * one filter slot is built twice, once for the server player and once for the client player, and
 * its screen is shown on the client. A ghost drag started through HEI's runtime and dropped on the
 * slot must reach the server's slot, while a drop beside it fails and ends the drag. Other checks
 * cover finding the plugin at start-up, passing search text and focus between terminals and HEI,
 * and a cell terminal partition slot keeping the stack captured when the drag began.
 */
package ae2.integration.modules.hei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.implementations.GuiCellTerminal;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.SlotSemantic;
import ae2.container.slot.FakeSlot;
import ae2.core.definitions.AEItems;
import ae2.integration.Integrations;
import ae2.integration.abstraction.ItemListMod;
import ae2.util.inv.AppEngInternalInventory;

import examplehost.ExampleHost;

import mezz.jei.JustEnoughItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.InventoryPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ingredients dragged out of HEI onto the mod's screens other than the starmap. */
class HeiGhostJobTest {
    /**
     * Set on every FilterContainer, client and server copy alike, so both sides hold the same
     * value.
     */
    private static final int WINDOW = 91;

    /** A screen's container with one filter slot at (30, 20). */
    static final class FilterContainer extends AEBaseContainer {
        /**
         * The slot sits at (30, 20) in screen coordinates, backed by a one-slot inventory holding
         * up to 64.
         */
        final FakeSlot filter = new FakeSlot(new AppEngInternalInventory(null, 1, 64), 0, 30, 20);

        FilterContainer(InventoryPlayer inventory) {
            super(GuiIds.GuiKey.IO_PORT, inventory, new Object());
            this.addSlot(this.filter, new SlotSemantic("FILTER"));
            this.field_75152_c = WINDOW;
        }
    }

    @BeforeAll
    static void start() {
        ExampleHost.start();
    }

    @AfterEach
    void close() {
        Minecraft.func_71410_x().func_147108_a(null);
        // Tests set the player's open container to a server FilterContainer; this puts back the
        // one held in field_71069_bz so it does not carry into the next test.
        ExampleHost.PLAYER.field_71070_bA = ExampleHost.PLAYER.field_71069_bz;
    }

    private static void show(GuiScreen screen) {
        Minecraft.func_71410_x().func_147108_a(screen);
    }

    @Test
    void heiFindsThePluginAtTheModsStart() {
        // The plugin must be among HEI's registered plugins, and it must hold the same runtime HEI
        // exposes.
        assertTrue(JustEnoughItems.getPlugins().stream().anyMatch(HeiPlugin.class::isInstance));
        assertSame(JustEnoughItems.getRuntime(), HeiPlugin.getRuntime());
        assertTrue(Integrations.hei().isEnabled());
        // Terminals follow and drive HEI's search through the item list abstraction.
        ItemListMod.setSearchText("pattern");
        assertEquals("pattern", JustEnoughItems.getRuntime().getIngredientFilter().getFilterText());
        JustEnoughItems.getRuntime().getIngredientListOverlay().setKeyboardFocus(true);
        assertTrue(ItemListMod.hasSearchFocus());
        JustEnoughItems.getRuntime().getIngredientListOverlay().setKeyboardFocus(false);
    }

    @Test
    void aFilterSlotTakesTheDroppedStackThroughTheServer() {
        var server = new FilterContainer(ExampleHost.PLAYER.field_71071_by);
        // The server copy becomes the player's open container, so the drop has a server-side slot
        // to set.
        ExampleHost.PLAYER.field_71070_bA = server;
        var client = new FilterContainer(ExampleHost.CLIENT_PLAYER.field_71071_by);
        var screen = new AEBaseGui<>(client, ExampleHost.CLIENT_PLAYER.field_71071_by) {
        };
        show(screen);
        var runtime = JustEnoughItems.getRuntime();
        var dragged = AEItems.BLANK_PATTERN.stack(5);

        assertTrue(runtime.startGhostDrag(dragged));
        // While the drag is on, screens can see what is dragged.
        assertSame(dragged, Integrations.hei().getCurrentGhostIngredient());
        // A drop beside the slot lands nowhere and ends the drag.
        assertFalse(runtime.dropGhost(screen.getGuiLeft() + 60, screen.getGuiTop() + 20));
        assertNull(Integrations.hei().getCurrentGhostIngredient());
        assertTrue(server.filter.getRawStack().func_190926_b());

        runtime.startGhostDrag(dragged);
        // 38 and 28 are 8 past the slot's corner at (30, 20), which lands inside it.
        assertTrue(runtime.dropGhost(screen.getGuiLeft() + 38, screen.getGuiTop() + 28));
        // The server's slot was set by the packet; the client's own slot is left to the sync.
        assertTrue(AEItems.BLANK_PATTERN.stack(5).func_77969_a(server.filter.getRawStack()));
        assertEquals(5, server.filter.getRawStack().func_190916_E());
    }

    @Test
    void aCellTerminalPartitionSlotTakesTheStackCapturedAtTheDragsStart() {
        // The cell terminal is built on a FilterContainer but shows its own partition slots, found
        // through partitionSlotArea.
        var terminal = new GuiCellTerminal(new FilterContainer(ExampleHost.CLIENT_PLAYER.field_71071_by),
                ExampleHost.CLIENT_PLAYER.field_71071_by);
        show(terminal);
        var runtime = JustEnoughItems.getRuntime();
        var dragged = AEItems.BLANK_PATTERN.stack(3);

        runtime.startGhostDrag(dragged);
        // Changing the dragged stack later does not change what the slots take.
        dragged.func_190920_e(9);
        var area = terminal.partitionSlotArea(10);
        assertTrue(runtime.dropGhost(area.x + 8, area.y + 8));
        assertEquals(GenericStack.fromItemStack(AEItems.BLANK_PATTERN.stack(3)), terminal.getPartition(10));
        // Only the slot dropped on is set; its neighbour at 9 stays empty.
        assertNull(terminal.getPartition(9));
    }
}
