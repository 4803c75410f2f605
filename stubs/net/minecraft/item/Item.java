// Stand-in for Minecraft 1.12.2's Item (host stand-in, written from the mod's calls).
package net.minecraft.item;

public class Item {
}
