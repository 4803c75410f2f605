// Stand-in for Forge 1.12.2's FMLEventChannel (host stand-in, written from the mod's calls): a named
// channel. In this one-process host a sent packet's bytes are copied and handed at once to the
// other side's listeners as a custom packet event, as the connection would deliver them.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public final class FMLEventChannel {
    private final String name;
    private final EventBus bus = new EventBus();

    FMLEventChannel(String name) {
        this.name = name;
    }

    /** Registers an object whose @SubscribeEvent methods hear this channel's packets. */
    public void register(Object listener) {
        this.bus.register(listener);
    }

    /** Sends to the client of the given player; a player with no client connected gets nothing. */
    public void sendTo(FMLProxyPacket packet, EntityPlayerMP player) {
        if (player.clientPlayer() == null) {
            return;
        }
        // The listener runs at once on the sending thread, before sendTo returns; Forge delivers
        // the packet later, on the receiving side's network thread.
        this.bus.post(new FMLNetworkEvent.ClientCustomPacketEvent(this.received(packet),
                Minecraft.func_71410_x().func_147114_u()));
    }

    /** Sends from the client to the server, which hears it from the client's player. */
    public void sendToServer(FMLProxyPacket packet) {
        var client = Minecraft.func_71410_x().field_71439_g;
        if (client == null || client.serverPlayer() == null) {
            throw new IllegalStateException("The client is not connected to a server");
        }
        // The same holds here: server listeners run inside sendToServer on the client's calling
        // thread.
        this.bus.post(new FMLNetworkEvent.ServerCustomPacketEvent(this.received(packet),
                new NetHandlerPlayServer(client.serverPlayer())));
    }

    /** What the other side reads: a copy of the written bytes, as the wire would carry them. */
    private FMLProxyPacket received(FMLProxyPacket packet) {
        if (!packet.channel().equals(this.name)) {
            throw new IllegalArgumentException("Packet for channel " + packet.channel() + " sent on " + this.name);
        }
        var payload = packet.payload();
        byte[] bytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), bytes);
        return new FMLProxyPacket(new PacketBuffer(Unpooled.wrappedBuffer(bytes)), this.name);
    }
}
