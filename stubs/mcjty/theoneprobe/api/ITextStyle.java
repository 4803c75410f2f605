// Stand-in for TheOneProbe's API (the other mod): the style of a text element; the mod sets none
// of it.
package mcjty.theoneprobe.api;

public interface ITextStyle {
}
