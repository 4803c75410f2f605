/*
 * Gives the molecular assembler a grid node through its base tile. It reports itself powered
 * exactly when that node is active; on the client this is the value the server last sent.
 */
package ae2.tile.crafting;

import ae2.tile.grid.AENetworkedTile;

/**
 * The molecular assembler's tile: a machine on the grid that crafting patterns are pushed to.
 */
public class TileMolecularAssembler extends AENetworkedTile {
    /** The assembler runs on the grid's power: it is powered while its node is active. */
    public boolean isPowered() {
        return this.isActive();
    }
}
