/*
 * Opens a mod screen for a player on the server. It checks the side and whether the key is
 * registered, sends the client an OpenGuiPacket, and then asks the host to open the encoded GUI id
 * at the locator's position. The result depends on whether the player's open container changed.
 */
package ae2.core.gui;

import ae2.container.GuiIds;
import ae2.core.AELog;
import ae2.core.AppEngBase;
import ae2.core.gui.locator.GuiHostLocator;
import ae2.core.gui.locator.GuiHostLocators;
import ae2.core.network.InitNetwork;
import ae2.core.network.clientbound.OpenGuiPacket;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Opens the mod's screens from the server through the host's openGui: the server gets the
 * container, the client the screen, both built by {@link GuiHandler}. The GUI id carries the key
 * and whether the screen is reopened on the way back from a sub-screen.
 */
public final class GuiOpener {
    private GuiOpener() {
    }

    public static boolean openGui(EntityPlayer player, GuiIds.GuiKey key, TileEntity host) {
        return openGui(player, key, host, false);
    }

    public static boolean openGui(EntityPlayer player, GuiIds.GuiKey key, TileEntity host, boolean returning) {
        return openGui(player, key, GuiHostLocators.forTile(host), returning);
    }

    /**
     * Only the server opens; true when the player's open container is now the key's. A key
     * with no container registered opens nothing.
     */
    public static boolean openGui(EntityPlayer player, GuiIds.GuiKey key, GuiHostLocator locator, boolean returning) {
        // Client-side players, and any player whose world has field_72995_K set, get false without
        // anything being sent.
        if (!(player instanceof EntityPlayerMP serverPlayer) || player.field_70170_p.field_72995_K) {
            return false;
        }
        if (!GuiIds.isRegistered(key)) {
            AELog.warn("No screen is registered for %s", key);
            return false;
        }
        // Kept for an identity comparison afterwards; a freshly built container is a new object,
        // so reopening the same key still counts as opened.
        var before = player.field_71070_bA;
        // Tells the client that the screen it shows now is being switched by the server, before
        // the host's open replaces it.
        InitNetwork.sendToClient(serverPlayer, new OpenGuiPacket(key));
        BlockPos pos = locator.pos();
        // AppEngBase.runtime() is passed as the mod object, and the id packs the key with the
        // returning flag for GuiHandler to unpack.
        player.openGui(AppEngBase.runtime(), GuiHandler.encodeId(key, returning), player.field_70170_p,
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return player.field_71070_bA != before;
    }
}
