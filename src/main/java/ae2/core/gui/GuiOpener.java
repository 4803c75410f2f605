package ae2.core.gui;

import ae2.container.GuiIds;
import ae2.core.AELog;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Opens the screen of a key for a host.
 *
 * <p>Stand-in of the containers part: the container and screen behind each key, and the host's
 * GUI handler that opens them, are not part of the grid; until they exist this only reports that
 * the key has no screen.</p>
 */
public final class GuiOpener {
    private GuiOpener() {
    }

    public static boolean openGui(EntityPlayer player, GuiIds.GuiKey key, Object host) {
        return openGui(player, key, host, false);
    }

    /** returningFromSubScreen: the screen reopens after one of its sub-screens. */
    public static boolean openGui(EntityPlayer player, GuiIds.GuiKey key, Object host, boolean returningFromSubScreen) {
        AELog.warn("No screen is registered for %s (host %s, player %s)", key, host, player.func_70005_c_());
        return false;
    }
}
