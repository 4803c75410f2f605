// Stand-in for Minecraft 1.12.2's NetHandlerPlayServer (host stand-in, written from the mod's calls):
// the server's end of one player's connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;

public class NetHandlerPlayServer implements INetHandler {
    /** player */
    public final EntityPlayerMP field_147369_b;

    /**
     * Unlike the host's constructor, this takes only the player and does not set the player's
     * connection to this handler.
     */
    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.field_147369_b = player;
    }
}
