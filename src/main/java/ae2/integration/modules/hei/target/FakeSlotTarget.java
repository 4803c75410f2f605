/*
 * Ghost-ingredient drop target over a fake filter slot. It reports a 16x16 screen rectangle for
 * the slot and, on a drop, converts the ingredient to an item stack and sends a SET_FILTER
 * inventory action for that slot to the server.
 */
package ae2.integration.modules.hei.target;

import ae2.client.gui.AEBaseGui;
import ae2.container.slot.FakeSlot;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;

import java.awt.Rectangle;

import mezz.jei.api.gui.IGhostIngredientHandler;

import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.input.Mouse;

public record FakeSlotTarget<T>(AEBaseGui<?> gui, FakeSlot slot) implements IGhostIngredientHandler.Target<T> {
    @Override
    public @NotNull Rectangle getArea() {
        // Adds the GUI origin to the slot's own offsets, giving screen coordinates; the size is
        // always 16x16.
        return new Rectangle(gui.getGuiLeft() + slot.field_75223_e, gui.getGuiTop() + slot.field_75221_f, 16, 16);
    }

    @Override
    public void accept(@NotNull T ingredient) {
        // Nothing is sent while slot.func_111238_b() is false.
        if (!slot.func_111238_b()) {
            return;
        }

        ItemStack stack = HeiGhostTargetSupport.toPacketFilterStack(ingredient);
        // Ingredients that convert to a stack for which func_190926_b() holds are dropped without
        // a packet.
        if (stack.func_190926_b()) {
            return;
        }

        InitNetwork.sendToServer(new InventoryActionPacket(
                gui.getContainer().field_75152_c,
                InventoryAction.SET_FILTER,
                slot.field_75222_d,
                Mouse.getEventButton(),
                stack));
    }
}
