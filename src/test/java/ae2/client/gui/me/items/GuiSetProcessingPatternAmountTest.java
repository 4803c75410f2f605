/*
 * Opens the amount sub-screen for a processing-input slot and types into it through queued key
 * events. Escape must return to the parent unchanged, and Enter must write the typed amount back
 * into the slot. The parent's container stays the player's open container the whole time, and the
 * container notes that the return came from a sub-screen. The static block starts the host and
 * registers the item once for the class.
 */
package ae2.client.gui.me.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.client.gui.AEBaseGui;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.SlotSemantics;
import ae2.container.slot.FakeSlot;
import ae2.util.ConfigInventory;

import examplehost.ExampleHost;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** The amount sub-screen over a screen's container, and the return to that screen. */
class GuiSetProcessingPatternAmountTest {
    static final Item DUST = new Item().setRegistryName("amounttest", "dust");

    static {
        ExampleHost.start();
        ForgeRegistries.ITEMS.register(DUST);
    }

    /**
     * Press and release are queued first, then one client tick handles both as a single keystroke.
     */
    static void type(int key, char character) {
        Keyboard.addEvent(key, character, true);
        Keyboard.addEvent(key, character, false);
        Minecraft.func_71410_x().func_71407_l();
    }

    @Test
    void setsTheSlotAmountAndReturnsToTheScreenWithTheContainerOpen() {
        var mc = Minecraft.func_71410_x();
        // A one-slot config inventory that allows overstacking, seen through its GUI wrapper.
        var slot = new FakeSlot(ConfigInventory.configStacks(1).allowOverstacking(true).build().createGuiWrapper(),
                0, 8, 8);
        var container = new AEBaseContainer(GuiIds.GuiKey.IO_PORT, ExampleHost.CLIENT_PLAYER.field_71071_by,
                new Object()) {
            {
                addSlot(slot, SlotSemantics.PROCESSING_INPUTS);
            }
        };
        var parent = new AEBaseGui<AEBaseContainer>(container, ExampleHost.CLIENT_PLAYER.field_71071_by) {
        };
        mc.func_147108_a(parent);
        // The slot starts at three dust; the sub-screen opens with this amount already entered.
        slot.setFilterTo(new ItemStack(DUST, 3));

        GuiSetProcessingPatternAmount.openForSlot(parent, slot, new TextComponentString("Pattern"));
        assertInstanceOf(GuiSetProcessingPatternAmount.class, mc.field_71462_r);
        // The sub-screen keeps the parent's container open, so the container isn't closed while
        // the amount is entered.
        assertSame(container, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        // Escape goes back unchanged.
        type(Keyboard.KEY_ESCAPE, '\0');
        assertSame(parent, mc.field_71462_r);
        // Escape leaves the amount at 3.
        assertEquals(3, slot.getRawStack().func_190916_E());

        GuiSetProcessingPatternAmount.openForSlot(parent, slot, new TextComponentString("Pattern"));
        // Backspace clears the prefilled "3".
        type(Keyboard.KEY_BACK, '\b');
        // The letter is ignored, since the result below holds only the digits.
        type(Keyboard.KEY_A, 'a');
        // The digits arrive as the characters '5' and then '2', which gives the amount 52.
        type(2 + 4, '5');
        type(2 + 1, '2');
        type(Keyboard.KEY_RETURN, '\r');
        assertSame(parent, mc.field_71462_r);
        // The amount is above a normal stack, and the item stays dust.
        assertEquals(52, slot.getRawStack().func_190916_E());
        assertSame(DUST, slot.getRawStack().func_77973_b());
        // The container notes that the return came from a sub-screen.
        assertTrue(container.isReturnedFromSubScreen());
        assertSame(container, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        // Enter with no amount typed stays on the sub-screen.
        GuiSetProcessingPatternAmount.openForSlot(parent, slot, new TextComponentString("Pattern"));
        // Two backspaces empty the prefilled "52", so Enter has no amount to apply.
        type(Keyboard.KEY_BACK, '\b');
        type(Keyboard.KEY_BACK, '\b');
        type(Keyboard.KEY_RETURN, '\r');
        // With no amount, Enter is refused and the sub-screen stays open.
        assertFalse(mc.field_71462_r == parent);
    }
}
