// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the size an item
// is drawn at.
package mcjty.theoneprobe.api;

public interface IItemStyle {
    IItemStyle width(int width);

    IItemStyle height(int height);
}
