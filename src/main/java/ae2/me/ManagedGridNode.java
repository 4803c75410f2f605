/*
 * Wraps a GridNode for a tile that has no world yet: services and sides are collected first,
 * create builds the GridNode from them at a position, and destroy tears it down. Before create and
 * after destroy, the queries answer null or false instead of failing. Services are fixed once the
 * node exists, while sides can still change and the live node reconnects at once.
 */
package ae2.me;

import ae2.api.networking.GridFlags;
import ae2.api.networking.IGrid;
import ae2.api.networking.IGridNode;
import ae2.api.networking.IManagedGridNode;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * The node a tile keeps: its settings are collected before the tile is in a world, then
 * {@link #create} makes the node and joins the grid, and {@link #destroy} leaves it.
 */
public final class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    // The mod has no power or channel budget, so flags and idle usage only describe the node.
    private final EnumSet<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private final Reference2ObjectLinkedOpenHashMap<Class<?>, Object> services = new Reference2ObjectLinkedOpenHashMap<>();
    private double idlePowerUsage = 1.0;
    /**
     * All six sides are open by default, so a tile that never calls setExposedOnSides connects in
     * every direction.
     */
    private EnumSet<EnumFacing> exposedSides = EnumSet.allOf(EnumFacing.class);
    private GridNode node;

    public ManagedGridNode(Object owner) {
        this.owner = owner;
    }

    @Override
    public ManagedGridNode setFlags(GridFlags... flags) {
        this.flags.clear();
        // Set.of throws on a repeated flag or a null, so each flag must be passed once.
        this.flags.addAll(Set.of(flags));
        return this;
    }

    @Override
    public ManagedGridNode setIdlePowerUsage(double usagePerTick) {
        this.idlePowerUsage = usagePerTick;
        return this;
    }

    @Override
    public <T> ManagedGridNode addService(Class<T> serviceClass, T service) {
        if (this.node != null) {
            throw new IllegalStateException("Services must be added before the node is created");
        }
        this.services.put(serviceClass, service);
        return this;
    }

    /** Opens the node on these sides only; a created node reconnects at once. */
    public void setExposedOnSides(Set<EnumFacing> sides) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the empty
        // branch; the copy also keeps later edits to the caller's set away from the node.
        this.exposedSides = sides.isEmpty() ? EnumSet.noneOf(EnumFacing.class) : EnumSet.copyOf(sides);
        if (this.node != null) {
            this.node.setExposedOnSides(this.exposedSides);
        }
    }

    /** Makes the node at the tile's position and joins the neighbours open towards it. */
    public void create(World world, BlockPos pos) {
        // A second create is ignored, even with another world or position.
        if (this.node != null) {
            return;
        }
        this.node = new GridNode(this.owner, world, pos, this.services);
        this.node.create(this.exposedSides);
    }

    public void destroy() {
        if (this.node != null) {
            // The field is cleared before tearing down, so queries made during the teardown
            // already report no node.
            var old = this.node;
            this.node = null;
            old.destroy();
        }
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return this.node;
    }

    /** The node if it is open on the given side, for {@code IInWorldGridNodeHost}. */
    @Nullable
    public IGridNode getNode(EnumFacing side) {
        // Neighbouring GridNodes find this node through this method, so closing a side here hides
        // the node from the block on that side.
        return this.node != null && this.node.isExposedOnSide(side) ? this.node : null;
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return this.node == null ? null : this.node.getGrid();
    }

    @Override
    public boolean isActive() {
        return this.node != null && this.node.isActive();
    }
}
