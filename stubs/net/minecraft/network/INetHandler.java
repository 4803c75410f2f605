// Stand-in for Minecraft 1.12.2's INetHandler (host stand-in, written from the mod's calls): one end
// of a connection.
package net.minecraft.network;

/**
 * The host interface declares onDisconnect(ITextComponent), and this one declares nothing.
 */
public interface INetHandler {
}
