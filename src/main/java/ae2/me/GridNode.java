/*
 * Keeps one block's place in a network: the sides it is open on, the neighbouring nodes it is
 * linked to, and the grid that holds it. Every link is stored on both nodes, so each add or remove
 * touches both connection sets. Changing sides first drops links that no longer pass canConnect
 * and splits the grid once, then links newly reachable neighbours and merges their grids.
 * Destroying drops every link, removes the node from its grid and splits what remains.
 */
package ae2.me;

import ae2.api.networking.IGridNode;
import ae2.api.networking.IInWorldGridNodeHost;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * A node in the world: it sits at a block position, is open on some sides, and is connected to
 * the nodes of adjacent blocks that are open towards it. Every node is on exactly one grid.
 */
public final class GridNode implements IGridNode {
    private final Object owner;
    private final World world;
    private final BlockPos pos;
    /**
     * The node's own copy of the services, taken once at construction; getService looks up by the
     * exact class passed in, so a service put under an interface is found only through that
     * interface.
     */
    private final Reference2ObjectLinkedOpenHashMap<Class<?>, Object> services;
    private final EnumSet<EnumFacing> exposedSides = EnumSet.noneOf(EnumFacing.class);
    /**
     * Compared by identity and kept in insertion order, so links are walked in the order they were
     * made.
     */
    private final ReferenceLinkedOpenHashSet<GridNode> connections = new ReferenceLinkedOpenHashSet<>();
    private Grid grid;
    /**
     * Set only by destroy and never cleared: a destroyed node ignores side changes, is not active,
     * and fails canConnect for every other node.
     */
    private boolean destroyed;

    GridNode(Object owner, World world, BlockPos pos, Reference2ObjectLinkedOpenHashMap<Class<?>, Object> services) {
        this.owner = owner;
        this.world = world;
        this.pos = pos.func_185334_h();
        this.services = new Reference2ObjectLinkedOpenHashMap<>(services);
    }

    @Override
    public Object getOwner() {
        return this.owner;
    }

    @Override
    public Grid getGrid() {
        return this.grid;
    }

    void setGrid(Grid grid) {
        this.grid = grid;
    }

    @Override
    public boolean isActive() {
        // There is no power or channel budget in this mod: a node on a grid is active.
        return !this.destroyed && this.grid != null;
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        // Gives null when nothing was put under exactly this class; cast throws if the stored
        // object is not of that class.
        return serviceClass.cast(this.services.get(serviceClass));
    }

    World getWorld() {
        return this.world;
    }

    public boolean isExposedOnSide(EnumFacing side) {
        return this.exposedSides.contains(side);
    }

    Set<GridNode> connections() {
        return this.connections;
    }

    /** Starts the node on its own grid, then joins the open neighbours. */
    void create(Set<EnumFacing> sides) {
        // The grid must exist before any linking, because setExposedOnSides merges this.grid with
        // each new neighbour's grid.
        Grid.create(this);
        this.setExposedOnSides(sides);
    }

    /**
     * Opens the node on exactly these sides: connections through sides that closed are dropped
     * (which may split the grid), and neighbours open towards a newly opened side are joined.
     */
    void setExposedOnSides(Set<EnumFacing> sides) {
        if (this.destroyed) {
            return;
        }
        this.exposedSides.clear();
        this.exposedSides.addAll(sides);
        boolean dropped = false;
        // Removing through the iterator keeps the loop valid while the set shrinks, and the other
        // node's link goes too so both sets agree.
        for (var it = this.connections.iterator(); it.hasNext(); ) {
            GridNode other = it.next();
            if (!this.canConnect(other)) {
                it.remove();
                other.connections.remove(this);
                dropped = true;
            }
        }
        // Split runs once after all drops and before any new link, so the merges below start from
        // the grids left after the split.
        if (dropped) {
            this.grid.split();
        }
        for (EnumFacing side : this.exposedSides) {
            GridNode other = this.neighbour(side);
            // contains skips neighbours already linked, and canConnect also needs the neighbour to
            // be open back towards this node, so a neighbour open only on other sides is not
            // linked.
            if (other != null && other != this && !this.connections.contains(other) && this.canConnect(other)) {
                this.connections.add(other);
                other.connections.add(this);
                // Merging follows each new link, so a node touching two separate grids through two
                // sides joins them into one.
                Grid.merge(this.grid, other.grid);
            }
        }
    }

    /** Leaves the grid for good; the remaining nodes may fall apart into several grids. */
    void destroy() {
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        // Links are removed on the other nodes first; this node's own set is cleared only after
        // the loop so the iteration stays valid.
        for (GridNode other : this.connections) {
            other.connections.remove(this);
        }
        this.connections.clear();
        // The grid is kept in a local because split runs after this node is removed and its field
        // nulled, so splitting sees only the remaining nodes.
        Grid old = this.grid;
        old.remove(this);
        this.grid = null;
        old.split();
    }

    /** Two nodes connect when they are on adjacent blocks and each is open towards the other. */
    private boolean canConnect(GridNode other) {
        // Nodes in different worlds never connect, even at equal positions.
        if (other.destroyed || other.world != this.world) {
            return false;
        }
        for (EnumFacing side : this.exposedSides) {
            if (this.pos.func_177972_a(side).equals(other.pos) && other.exposedSides.contains(side.func_176734_d())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private GridNode neighbour(EnumFacing side) {
        // A neighbour counts only when the tile there hosts nodes and returns a GridNode for the
        // queried side; any other node type, or null, gives no neighbour.
        TileEntity tile = this.world.func_175625_s(this.pos.func_177972_a(side));
        if (tile instanceof IInWorldGridNodeHost host && host.getGridNode(side.func_176734_d()) instanceof GridNode node) {
            return node;
        }
        return null;
    }

    @Override
    public String toString() {
        return "GridNode{" + this.owner.getClass().getSimpleName() + " at " + this.pos + "}";
    }
}
