package ae2.tile.spatial;

import ae2.tile.grid.AENetworkedTile;

/**
 * The spatial anchor's tile: a grid device that is active while its node is (see
 * {@link AENetworkedTile#isActive()}), which its block shows.
 */
public class TileSpatialAnchor extends AENetworkedTile {
}
