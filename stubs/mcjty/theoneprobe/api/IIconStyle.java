// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the drawn size of
// an icon and the size of the texture it comes from.
package mcjty.theoneprobe.api;

public interface IIconStyle {
    IIconStyle width(int width);

    IIconStyle height(int height);

    IIconStyle textureWidth(int textureWidth);

    IIconStyle textureHeight(int textureHeight);
}
