package ae2.tile.crafting;

import ae2.tile.grid.AENetworkedTile;

/**
 * The requester's tile: a grid device that is active while its node is (see
 * {@link AENetworkedTile#isActive()}), which its block shows.
 */
public class TileRequester extends AENetworkedTile {
}
