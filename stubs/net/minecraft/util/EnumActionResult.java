// Stand-in for Minecraft 1.12.2's EnumActionResult (host stand-in): the outcome of a use.
package net.minecraft.util;

public enum EnumActionResult {
    SUCCESS,
    PASS,
    FAIL
}
