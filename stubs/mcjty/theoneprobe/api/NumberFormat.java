// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): how a progress
// bar prints its number.
package mcjty.theoneprobe.api;

public enum NumberFormat {
    FULL,
    COMPACT,
    COMMAS,
    NONE
}
