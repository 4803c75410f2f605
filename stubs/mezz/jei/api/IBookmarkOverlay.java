// Stand-in for HEI's IBookmarkOverlay (the recipe viewer's API, written from the mod's calls): the
// bookmark list beside the open screen.
package mezz.jei.api;

public interface IBookmarkOverlay {
}
