// Stand-in for Forge 1.12.2's IGuiHandler (host stand-in, written from the mod's calls): a mod's
// maker of the server container and the client screen for one of its GUI ids.
package net.minecraftforge.fml.common.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IGuiHandler {
    /** The server side's container, or null when the GUI cannot open. */
    Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);

    /** The client side's screen, or null. */
    Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);
}
