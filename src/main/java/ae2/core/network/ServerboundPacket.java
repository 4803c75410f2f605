/*
 * Base for packets sent from client to server: a packet kind reads and writes its own fields and
 * then acts for the sending player.
 */
package ae2.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * A packet a client sends to the server. Each kind has a public no-argument constructor, through
 * which the server makes an empty packet to read into.
 */
public abstract class ServerboundPacket {
    /**
     * Must consume exactly the fields that write produced, in the same order; any difference
     * shifts every later field.
     */
    protected abstract void read(ByteBuf data);

    protected abstract void write(ByteBuf data);

    /** Acts for the player who sent the packet. */
    public abstract void handleServer(EntityPlayerMP player);
}
