// Stand-in for Forge 1.12.2's FMLProxyPacket (host stand-in, written from the mod's calls): the bytes
// of one packet on a named channel.
package net.minecraftforge.fml.common.network.internal;

import net.minecraft.network.PacketBuffer;

public class FMLProxyPacket {
    private final PacketBuffer payload;
    private final String channel;

    public FMLProxyPacket(PacketBuffer payload, String channel) {
        this.payload = payload;
        this.channel = channel;
    }

    public PacketBuffer payload() {
        return this.payload;
    }

    public String channel() {
        return this.channel;
    }
}
