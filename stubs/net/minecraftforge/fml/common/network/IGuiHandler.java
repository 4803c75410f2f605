// Stand-in for Forge 1.12.2's IGuiHandler (host stand-in, written from the mod's calls): a mod's
// factory of screens by id, asked for the server's container and for the client's screen.
package net.minecraftforge.fml.common.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IGuiHandler {
    /** The server side's container for the id at the position, or null for none. */
    Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);

    /** The client side's screen for the id at the position, or null for none. */
    Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);
}
