// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the look of a
// progress bar and its text.
package mcjty.theoneprobe.api;

public interface IProgressStyle {
    IProgressStyle width(int width);

    IProgressStyle height(int height);

    IProgressStyle borderColor(int color);

    IProgressStyle backgroundColor(int color);

    IProgressStyle filledColor(int color);

    IProgressStyle alternateFilledColor(int color);

    IProgressStyle showText(boolean showText);

    IProgressStyle prefix(String prefix);

    IProgressStyle suffix(String suffix);

    IProgressStyle lifeBar(boolean lifeBar);

    IProgressStyle armorBar(boolean armorBar);

    IProgressStyle numberFormat(NumberFormat format);
}
