/*
 * Puts a SettingToggleButton on a minimal AEBaseGui and presses it through the screen's mouse
 * press and release handlers. The test's own handler steps the button to its next valid value and
 * records it, so the list shows what each click did; Ctrl with a click opens the value popup
 * instead, and a press inside the popup picks a value through the same handler.
 */
package ae2.client.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ae2.api.config.Settings;
import ae2.api.config.SortOrder;
import ae2.client.gui.AEBaseGui;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;

import examplehost.ExampleHost;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** A setting button on a screen: presses cycle through the valid values, Ctrl opens the value popup. */
class SettingToggleButtonTest {
    static {
        // The example host must be running before the screen's container is built from the client
        // player's inventory.
        ExampleHost.start();
    }

    /**
     * The container is an anonymous IO_PORT container with a plain Object as its host; it exists
     * only so the screen can be constructed.
     */
    static final class Screen extends AEBaseGui<AEBaseContainer> {
        Screen() {
            super(new AEBaseContainer(GuiIds.GuiKey.IO_PORT, ExampleHost.CLIENT_PLAYER.field_71071_by, new Object()) {
            }, ExampleHost.CLIENT_PLAYER.field_71071_by);
        }

        void press(SettingToggleButton<?> button, int x, int y, int mouseButton) throws IOException {
            // The button is added once, so repeated presses do not put it into the screen's button
            // list again.
            if (!this.field_146292_n.contains(button)) {
                this.field_146292_n.add(button);
            }
            // A press and then a release are sent at the same point, as a click would.
            this.func_73864_a(x, y, mouseButton);
            this.func_146286_b(x, y, mouseButton);
        }
    }

    @Test
    void pressesCycleTheValidValuesAndThePopupPicksOne() throws IOException {
        List<SortOrder> handled = new ObjectArrayList<>();
        // MOD is not offered; the handler stores what the button steps to.
        var button = new SettingToggleButton<>(Settings.SORT_BY, SortOrder.NAME, order -> order != SortOrder.MOD,
                (b, backwards) -> {
                    // getNextValue skips values the filter refuses; backwards is true for the
                    // right-click below.
                    var next = b.getNextValue(backwards);
                    b.set(next);
                    handled.add(next);
                });
        // The button sits at (20, 20), so (25, 25) is inside it and (60, 25) is not.
        button.field_146128_h = 20;
        button.field_146129_i = 20;
        var screen = new Screen();
        Minecraft.func_71410_x().func_147108_a(screen);

        screen.press(button, 25, 25, 0);
        screen.press(button, 25, 25, 0);
        screen.press(button, 25, 25, 1);
        screen.press(button, 60, 25, 0);
        // Left from NAME gives AMOUNT, left again gives NAME, right (button 1) goes backwards to
        // AMOUNT, and the press at x 60 misses, adding nothing.
        assertEquals(List.of(SortOrder.AMOUNT, SortOrder.NAME, SortOrder.AMOUNT), handled);

        // Ctrl and a press open the popup of the two valid values beside the button; a press on
        // the second cell picks AMOUNT through the handler.
        button.set(SortOrder.NAME);
        Keyboard.setKeyDown(Keyboard.KEY_LCONTROL, true);
        screen.press(button, 25, 25, 0);
        Keyboard.setKeyDown(Keyboard.KEY_LCONTROL, false);
        // The Ctrl press opens the popup without calling the handler, so the list still holds 3
        // entries.
        assertEquals(3, handled.size());
        var popup = button.createSelectionPopup(0, 0, screen.field_146294_l, screen.field_146295_m).bounds();
        // Past the popup's 4 px border, one 18 px cell across and 9 px in is the centre of the
        // second cell.
        screen.press(button, popup.x + 4 + 18 + 9, popup.y + 4 + 9, 0);
        assertEquals(SortOrder.AMOUNT, handled.getLast());
    }
}
