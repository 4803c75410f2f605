// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the size and scale
// an entity is drawn at.
package mcjty.theoneprobe.api;

public interface IEntityStyle {
    IEntityStyle width(int width);

    IEntityStyle height(int height);

    IEntityStyle scale(float scale);
}
