// Stand-in for Minecraft 1.12.2's ContainerPlayer (host stand-in): the player's own inventory
// screen, open whenever no other container is. Slots 0-8 are the hotbar, 9-35 the main rows.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/**
 * Only the 36 main slots exist here, hotbar first, unlike Minecraft, whose player screen begins
 * with the crafting result, grid and armour and ends with the off hand.
 */
public class ContainerPlayer extends Container {
    public ContainerPlayer(InventoryPlayer inventory, EntityPlayer player) {
        for (int i = 0; i < 9; ++i) {
            this.func_75146_a(new Slot(inventory, i, 8 + i * 18, 142));
        }
        for (int i = 9; i < 36; ++i) {
            this.func_75146_a(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }

    /** Shift-click moves between the hotbar and the main rows. */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = this.func_75139_a(index);
        ItemStack stack = slot.func_75211_c();
        if (stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        ItemStack before = stack.func_77946_l();
        boolean moved = index < 9 ? this.func_75135_a(stack, 9, 36, false) : this.func_75135_a(stack, 0, 9, false);
        if (!moved) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) {
            slot.func_75215_d(ItemStack.field_190927_a);
        } else {
            slot.func_75218_e();
        }
        return before;
    }
}
