// Stand-in for Minecraft 1.12.2's CreativeTabs (host stand-in, written from the mod's calls): a tab
// of the creative inventory. The mod only names the type, in getSubBlocks.
package net.minecraft.creativetab;

public abstract class CreativeTabs {
}
