/*
 * Defines a server-to-client packet as a body it writes and reads back, plus a client-only
 * handler. read must consume exactly what write produced, since leftover bytes make the channel
 * refuse the frame.
 */
package ae2.core.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * A packet the server sends to a client. Each kind has a public no-argument constructor, through
 * which the receiving side makes an empty packet to read into.
 */
public abstract class ClientboundPacket {
    protected abstract void read(ByteBuf data);

    protected abstract void write(ByteBuf data);

    @SideOnly(Side.CLIENT)
    public abstract void handleClient(Minecraft minecraft);
}
