// Stand-in for Forge 1.12.2's FMLNetworkEvent (host stand-in, written from the mod's calls): the
// events by which a channel's packets reach its listeners on the client and on the server.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public class FMLNetworkEvent extends Event {
    private FMLNetworkEvent() {
    }

    public abstract static class CustomPacketEvent extends FMLNetworkEvent {
        private final FMLProxyPacket packet;

        CustomPacketEvent(FMLProxyPacket packet) {
            this.packet = packet;
        }

        public FMLProxyPacket getPacket() {
            return this.packet;
        }
    }

    /** A packet that reached the client. */
    public static class ClientCustomPacketEvent extends CustomPacketEvent {
        ClientCustomPacketEvent(FMLProxyPacket packet) {
            super(packet);
        }
    }

    /** A packet that reached the server from the player of the handler. */
    public static class ServerCustomPacketEvent extends CustomPacketEvent {
        private final NetHandlerPlayServer handler;

        ServerCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayServer handler) {
            super(packet);
            this.handler = handler;
        }

        public NetHandlerPlayServer getHandler() {
            return this.handler;
        }
    }
}
