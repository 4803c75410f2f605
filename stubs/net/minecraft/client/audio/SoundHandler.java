// Stand-in for Minecraft 1.12.2's SoundHandler (host stand-in, written from the mod's calls): the
// client's sound player, which the mod only hands to a button's press sound; nothing is heard.
package net.minecraft.client.audio;

public class SoundHandler {
}
