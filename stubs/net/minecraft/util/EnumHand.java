// Stand-in for Minecraft 1.12.2's EnumHand (host stand-in): the hand a player uses.
package net.minecraft.util;

public enum EnumHand {
    MAIN_HAND,
    OFF_HAND
}
