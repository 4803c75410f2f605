/*
 * Reloads every screen style through GuiStyleManager and reports to the command's sender how many
 * were reloaded, using the count that reloadAll returns.
 */
package ae2.client.gui.style;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.text.TextComponentString;

/** The developer's reload of screen styles: edited style documents take effect without a restart. */
public final class GuiStyleReloader {
    private GuiStyleReloader() {
    }

    public static void reloadAll(ICommandSender sender) {
        int count = GuiStyleManager.reloadAll();
        sender.func_145747_a(new TextComponentString("Reloaded " + count + " screen styles"));
    }
}
