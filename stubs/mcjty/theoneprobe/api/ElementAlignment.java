// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): how a layout aligns
// its elements.
package mcjty.theoneprobe.api;

public enum ElementAlignment {
    ALIGN_TOPLEFT,
    ALIGN_CENTER,
    ALIGN_BOTTOMRIGHT
}
