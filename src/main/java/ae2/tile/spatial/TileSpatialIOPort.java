package ae2.tile.spatial;

import ae2.tile.storage.TileIOPort;

/**
 * The spatial IO port's tile: on the grid and on a redstone signal it behaves as the ME IO
 * port's tile does, under its own tile type.
 */
public class TileSpatialIOPort extends TileIOPort {
}
