// Stand-in for Minecraft 1.12.2's PlayerControllerMP (host stand-in, written from the mod's calls):
// a window click runs on the player's open container, as the host's click packet does.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

public class PlayerControllerMP {
    private final Minecraft mc;

    public PlayerControllerMP(Minecraft mc) {
        this.mc = mc;
    }

    /** windowClick */
    public ItemStack func_187098_a(int windowId, int slotId, int mouseButton, ClickType type, EntityPlayer player) {
        return player.field_71070_bA.func_184996_a(slotId, mouseButton, type, player);
    }
}
