package ae2.api.storage;

import ae2.api.networking.storage.IStorageService;
import ae2.api.util.IConfigManager;
import ae2.container.ISubGui;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A device that shows a terminal of its network's stock.
 */
public interface ITerminalHost {
    /** The storage the terminal shows and changes. */
    MEStorage getInventory();

    ILinkStatus getLinkStatus();

    /** The grid's storage service, or null while the host is offline. */
    @Nullable
    IStorageService getGridStorageService();

    IConfigManager getConfigManager();

    /** Reopens the host's main screen after a sub-screen. */
    void returnToMainContainer(EntityPlayer player, ISubGui subGui);

    /** The icon of the main screen, for a sub-screen's back button. */
    ItemStack getMainContainerIcon();
}
