/*
 * Tests grid forming on the example host. Networked tiles are placed in a row along x, so
 * neighbours touch on their east and west sides. A connection forms only when both tiles list the
 * facing side. Removing a bridging tile splits its grid, and placing one merges grids along with
 * their stored items. Services are looked up by type. A test service registered once for the whole
 * class counts server end-of-tick calls. A client-side world gives tiles no grid at all.
 */
package ae2.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.config.Actionable;
import ae2.api.networking.GridServices;
import ae2.api.networking.IGrid;
import ae2.api.networking.IGridServiceProvider;
import ae2.api.networking.crafting.ICraftingService;
import ae2.api.networking.security.IActionSource;
import ae2.api.orientation.BlockOrientation;
import ae2.api.stacks.AEItemKey;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.tile.grid.AENetworkedTile;

import examplehost.ExampleHost;

import java.util.EnumSet;

import net.minecraft.item.Item;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of nodes joining over the sides both allow, splitting, and services by type. */
class GridTest {
    /**
     * A server-side world (client flag false); each test gets a new one with its new instance.
     */
    private final World world = new World(DimensionType.OVERWORLD, false);

    /** A plain networked tile open on the sides it is given. */
    static final class NodeTile extends AENetworkedTile {
        /**
         * Returned as-is for every orientation, so a tile's open sides never change with rotation.
         */
        private final EnumSet<EnumFacing> sides;

        NodeTile(EnumSet<EnumFacing> sides) {
            this.sides = sides;
        }

        NodeTile() {
            // The default is open on all six sides.
            this(EnumSet.allOf(EnumFacing.class));
        }

        @Override
        public EnumSet<EnumFacing> getGridConnectableSides(BlockOrientation orientation) {
            return this.sides;
        }
    }

    /** A test service that counts its end-of-tick calls. */
    static final class Ticks implements IGridServiceProvider {
        private int ticks;

        /**
         * The grid argument is unused; the constructor exists so that Ticks::new fits the factory
         * GridServices.register takes.
         */
        Ticks(IGrid grid) {
        }

        @Override
        public void onServerEndTick() {
            this.ticks++;
        }
    }

    @BeforeAll
    static void start() {
        ExampleHost.start();
        // Registered once before any test, so every grid built in this class carries a Ticks
        // service.
        GridServices.register(Ticks.class, Ticks::new);
    }

    private NodeTile place(int x, NodeTile tile) {
        // Every tile sits at y 64, z 0, so x alone decides which tiles are adjacent.
        this.world.func_175690_a(new BlockPos(x, 64, 0), tile);
        return tile;
    }

    private static IGrid grid(AENetworkedTile tile) {
        return tile.getMainNode().getGrid();
    }

    @Test
    void adjacentNodesJoinAndSplitWhenTheMiddleLeaves() {
        var a = this.place(0, new NodeTile());
        var b = this.place(1, new NodeTile());
        var c = this.place(2, new NodeTile());
        // a and c touch only through b, so sharing a grid shows the joins pass through b.
        assertSame(grid(a), grid(c));
        assertEquals(3, ((Grid) grid(a)).getNodes().size());
        assertTrue(a.getMainNode().isActive());

        this.world.func_175713_t(b.func_174877_v());
        assertNull(b.getMainNode().getGrid());
        // Without b, the row splits into two grids.
        assertNotSame(grid(a), grid(c));
        assertEquals(1, ((Grid) grid(c)).getNodes().size());
    }

    @Test
    void bothSidesMustAllowTheConnection() {
        // a is open to the east only towards b; b is closed on its west side.
        var a = this.place(0, new NodeTile(EnumSet.of(EnumFacing.EAST)));
        // b is open only to the east, so its closed west side blocks the link with a, even though
        // a is open towards b.
        var b = this.place(1, new NodeTile(EnumSet.of(EnumFacing.EAST)));
        assertNotSame(grid(a), grid(b));
        // c is open to the west and b to the east, so these two do join.
        var c = this.place(2, new NodeTile(EnumSet.of(EnumFacing.WEST)));
        assertSame(grid(b), grid(c));
        assertNotSame(grid(a), grid(c));
    }

    @Test
    void servicesAreHeldByTypeAndStockMovesOnAMerge() {
        var a = this.place(0, new NodeTile());
        var key = AEItemKey.of(new Item());
        var source = IActionSource.empty();
        // insert returns the amount it accepted, all 5 here.
        assertEquals(5, grid(a).getStorageService().getInventory().insert(key, 5, Actionable.MODULATE, source));
        // c starts alone on its own grid; placing b between a and c then merges the two grids.
        var c = this.place(2, new NodeTile());
        this.place(1, new NodeTile());
        assertSame(grid(a), grid(c));
        // A simulated extract of 9 reports the 5 items stored before the merge, and leaves the
        // stock in place.
        assertEquals(5, grid(c).getStorageService().getInventory().extract(key, 9, Actionable.SIMULATE, source));
        assertNotNull(grid(a).getService(ActivePatternProviderDirectory.class));
        // Looking up the service interface returns the same object as the dedicated getter.
        assertSame(grid(a).getCraftingService(), grid(a).getService(ICraftingService.class));
        // A type that is not a grid service is rejected with an exception rather than returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> grid(a).getService(String.class));
    }

    @Test
    void servicesTickAtTheEndOfEachServerTickAndClientsHaveNoNodes() {
        var a = this.place(0, new NodeTile());
        // Two world ticks give two end-of-tick calls to the service.
        this.world.func_72835_b();
        this.world.func_72835_b();
        assertEquals(2, grid(a).getService(Ticks.class).ticks);

        var client = new World(DimensionType.OVERWORLD, true);
        var tile = new NodeTile();
        client.func_175690_a(new BlockPos(0, 64, 0), tile);
        // On a client world the tile's node never gets a grid.
        assertNull(tile.getMainNode().getGrid());
    }
}
