// Stand-in for Minecraft 1.12.2's NetHandlerPlayClient (host stand-in, written from the mod's calls):
// the client's connection to the server; the mod only tells one connection from another.
package net.minecraft.client.network;

import net.minecraft.network.INetHandler;

public class NetHandlerPlayClient implements INetHandler {
}
