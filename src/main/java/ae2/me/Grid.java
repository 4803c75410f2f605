/*
 * Tracks the nodes of each grid and keeps grids in step with how nodes connect. create gives a
 * node a grid of its own, merge joins two grids by moving the smaller one's nodes, and split
 * breaks a grid into its connected parts. Every move goes through add and remove, which point the
 * node at its grid and tell each service that has node hooks. A static registry holds the grids
 * that have nodes, so onWorldEndTick can tick the grids of one world; a grid leaves the registry
 * when its last node is removed.
 */
package ae2.me;

import ae2.api.networking.GridServices;
import ae2.api.networking.IGrid;
import ae2.api.networking.IGridServiceProvider;
import ae2.api.networking.storage.IStorageService;
import ae2.me.service.StorageService;

import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.World;

/**
 * A set of connected nodes and one instance of every registered grid service. Services hear
 * nodes join and leave and are ticked at the end of each server tick of the grid's world.
 */
public final class Grid implements IGrid {
    /**
     * Shared by all grids and threads; the first grid gets 1.
     */
    private static final AtomicInteger NEXT_SERIAL = new AtomicInteger();
    /** Every grid that has nodes, so the end-of-tick call reaches them. */
    private static final ReferenceLinkedOpenHashSet<Grid> GRIDS = new ReferenceLinkedOpenHashSet<>();

    private final int serialNumber = NEXT_SERIAL.incrementAndGet();
    /**
     * A linked set, so nodes iterate in the order they joined, which sets the order in which split
     * visits them.
     */
    private final ReferenceLinkedOpenHashSet<GridNode> nodes = new ReferenceLinkedOpenHashSet<>();
    private final Map<Class<?>, Object> services;
    private final World world;

    private Grid(World world) {
        this.world = world;
        // Services are built before any node joins, so every add reaches all of them.
        this.services = GridServices.createServices(this);
        // The grid joins the registry before it has nodes; onWorldEndTick skips empty grids, so
        // this brief state has no effect.
        synchronized (GRIDS) {
            GRIDS.add(this);
        }
    }

    /** Puts a new node on a grid of its own. */
    static void create(GridNode node) {
        new Grid(node.getWorld()).add(node);
    }

    /** Joins two grids into the larger one, moving the nodes of the smaller. */
    static void merge(Grid a, Grid b) {
        if (a == b) {
            return;
        }
        // Ties go to a: with 5 nodes each, b's nodes move into a, and with 3 against 8 the 3 move.
        Grid into = a.nodes.size() >= b.nodes.size() ? a : b;
        Grid from = into == a ? b : a;
        // The stock the smaller grid kept moves with its nodes.
        if (into.services.get(IStorageService.class) instanceof StorageService storage
                && from.services.get(IStorageService.class) instanceof StorageService other) {
            // Runs only when both grids use the mod's own StorageService, before any node has
            // moved.
            storage.absorb(other);
        }
        // Iterates over a copy because remove changes from.nodes; when the last node leaves, from
        // drops out of the registry.
        for (GridNode node : new ObjectArrayList<>(from.nodes)) {
            from.remove(node);
            into.add(node);
        }
    }

    /**
     * Keeps the connected part of the grid that holds the most nodes and moves every other part
     * to a new grid of its own.
     */
    void split() {
        if (this.nodes.isEmpty()) {
            return;
        }
        List<Set<GridNode>> parts = new ObjectArrayList<>();
        var seen = new ReferenceOpenHashSet<GridNode>();
        // A breadth-first search from each node not seen yet; seen spans all parts, so each node
        // lands in exactly one part.
        for (GridNode start : this.nodes) {
            if (!seen.add(start)) {
                continue;
            }
            var part = new ReferenceLinkedOpenHashSet<GridNode>();
            var queue = new ObjectArrayFIFOQueue<GridNode>();
            queue.enqueue(start);
            part.add(start);
            while (!queue.isEmpty()) {
                for (GridNode next : queue.dequeue().connections()) {
                    if (seen.add(next)) {
                        part.add(next);
                        queue.enqueue(next);
                    }
                }
            }
            parts.add(part);
        }
        // A single part means the grid is still whole.
        if (parts.size() < 2) {
            return;
        }
        // Largest first, so the largest part stays on this grid.
        parts.sort((x, y) -> Integer.compare(y.size(), x.size()));
        // With parts of 6, 3 and 1 nodes, the 6 stay here and the 3 and the 1 each get a new grid.
        for (Set<GridNode> part : parts.subList(1, parts.size())) {
            var grid = new Grid(this.world);
            for (GridNode node : part) {
                // Removed here before joining the new grid; this grid keeps its services and its
                // serial number.
                this.remove(node);
                grid.add(node);
            }
        }
    }

    private void add(GridNode node) {
        this.nodes.add(node);
        // The node is in the set and points at this grid before any service hears of it.
        node.setGrid(this);
        for (Object service : this.services.values()) {
            if (service instanceof IGridServiceProvider provider) {
                provider.addNode(node, null);
            }
        }
    }

    void remove(GridNode node) {
        // A node that is not in this grid changes nothing, so a repeated remove never tells
        // services twice.
        if (!this.nodes.remove(node)) {
            return;
        }
        for (Object service : this.services.values()) {
            if (service instanceof IGridServiceProvider provider) {
                provider.removeNode(node);
            }
        }
        // When the last node leaves, the grid drops out of the registry and is no longer ticked.
        if (this.nodes.isEmpty()) {
            synchronized (GRIDS) {
                GRIDS.remove(this);
            }
        }
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        // Only the services GridServices created for this grid are present; asking for any other
        // class throws instead of returning null.
        var service = this.services.get(serviceClass);
        if (service == null) {
            throw new IllegalArgumentException("No grid service registered for " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }

    /** A number that tells grids apart, new for every grid made. */
    public int getSerialNumber() {
        return this.serialNumber;
    }

    public Set<GridNode> getNodes() {
        return this.nodes;
    }

    /** Gives every service of the grid its end-of-tick call. */
    private void onServerEndTick() {
        for (Object service : this.services.values()) {
            if (service instanceof IGridServiceProvider provider) {
                provider.onServerEndTick();
            }
        }
    }

    /**
     * The end of a server tick of a world: every grid in that world ticks its services. The mod's
     * start registers this with the host.
     */
    public static void onWorldEndTick(World world) {
        List<Grid> grids;
        synchronized (GRIDS) {
            // A snapshot taken under the lock, so grids can join or leave while services tick
            // without disturbing this loop.
            grids = new ObjectArrayList<>(GRIDS);
        }
        for (Grid grid : grids) {
            // Worlds are compared by identity, and only grids of this world that still have nodes
            // tick.
            if (grid.world == world && !grid.nodes.isEmpty()) {
                grid.onServerEndTick();
            }
        }
    }

    @Override
    public String toString() {
        return "Grid#" + this.serialNumber + "{" + this.nodes.size() + " nodes}";
    }
}
