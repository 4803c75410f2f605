// Stand-in for Minecraft 1.12.2's PlayerControllerMP (host stand-in, written from the mod's calls):
// a window click runs on the client's open container, then, as the host's click packet does, on the
// linked server player's container of the same window.
package net.minecraft.client.multiplayer;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

public class PlayerControllerMP {
    /** windowClick */
    public ItemStack func_187098_a(int windowId, int slotId, int mouseButton, ClickType type, EntityPlayer player) {
        // No transaction number is taken here, unlike Minecraft, which numbers each click so that
        // the server can confirm or reject it.
        ItemStack result = player.field_71070_bA.func_184996_a(slotId, mouseButton, type, player);
        if (player instanceof EntityPlayerSP client && client.serverPlayer() != null
                && client.serverPlayer().field_71070_bA.field_75152_c == windowId) {
            var server = client.serverPlayer();
            server.field_71070_bA.func_184996_a(slotId, mouseButton, type, server);
            server.field_71070_bA.func_75142_b();
        }
        return result;
    }
}
