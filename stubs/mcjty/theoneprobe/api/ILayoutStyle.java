// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the style of a
// horizontal or vertical layout.
package mcjty.theoneprobe.api;

public interface ILayoutStyle {
    /** A null color means no border. */
    ILayoutStyle borderColor(Integer color);

    ILayoutStyle spacing(int spacing);

    ILayoutStyle alignment(ElementAlignment alignment);
}
