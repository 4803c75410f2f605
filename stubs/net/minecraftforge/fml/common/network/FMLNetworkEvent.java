// Stand-in for Forge 1.12.2's FMLNetworkEvent (host stand-in, written from the mod's calls): the
// events by which a channel's packets reach its listeners on the client and on the server.
package net.minecraftforge.fml.common.network;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public class FMLNetworkEvent extends Event {
    private FMLNetworkEvent() {
    }

    public abstract static class CustomPacketEvent<T extends INetHandler> extends FMLNetworkEvent {
        private final FMLProxyPacket packet;
        private final T handler;

        /**
         * Forge's event also carries a reply packet set through setReply; this stub has none, so a
         * listener cannot answer that way.
         */
        CustomPacketEvent(FMLProxyPacket packet, T handler) {
            this.packet = packet;
            this.handler = handler;
        }

        public FMLProxyPacket getPacket() {
            return this.packet;
        }

        /** The connection the packet came in on. */
        public T getHandler() {
            return this.handler;
        }
    }

    /** A packet that reached the client. */
    public static class ClientCustomPacketEvent extends CustomPacketEvent<NetHandlerPlayClient> {
        ClientCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayClient handler) {
            super(packet, handler);
        }
    }

    /** A packet that reached the server from the player of the handler. */
    public static class ServerCustomPacketEvent extends CustomPacketEvent<NetHandlerPlayServer> {
        ServerCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayServer handler) {
            super(packet, handler);
        }
    }
}
