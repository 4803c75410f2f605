// Stand-in for TheOneProbe's API (the other mod): how much the player asked to see (plain, with
// sneak, or with a debug probe).
package mcjty.theoneprobe.api;

public enum ProbeMode {
    NORMAL,
    EXTENDED,
    DEBUG
}
