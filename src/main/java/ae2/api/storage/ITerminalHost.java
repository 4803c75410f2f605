/*
 * Collects what a terminal screen needs from its host: the MEStorage it shows, an ILinkStatus for
 * the connection, the grid storage service while online, and the IConfigManager with its settings.
 * returnToMainContainer and getMainContainerIcon let a sub-screen lead back.
 */
package ae2.api.storage;

import ae2.api.networking.storage.IStorageService;
import ae2.api.util.IConfigManager;
import ae2.container.ISubGui;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A block or item that shows a network's stock in a terminal: where the stock is, whether the host
 * is linked to it, its terminal settings, and the way back from a sub-screen.
 */
public interface ITerminalHost {
    MEStorage getInventory();

    ILinkStatus getLinkStatus();

    /** The grid's storage service while the host is online, else null. */
    @Nullable
    IStorageService getGridStorageService();

    IConfigManager getConfigManager();

    /** Reopens the host's main screen after a sub-screen. */
    void returnToMainContainer(EntityPlayer player, ISubGui subGui);

    /** The icon of the main screen, shown on the sub-screen's way back. */
    ItemStack getMainContainerIcon();
}
