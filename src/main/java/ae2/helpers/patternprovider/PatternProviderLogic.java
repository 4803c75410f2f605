/*
 * Keeps, for one host tile, the sides it pushes to, a lazy per-side cache of neighbouring tiles
 * and a stored redstone flag. getTargets walks the push sides in order and asks getTarget for each
 * one. getTarget looks a side's neighbour up only the first time that side is asked for after it
 * was cleared, and lookedAt remembers the lookup even when no tile was found. A new push direction
 * clears every side and a neighbour change clears one. The redstone flag changes only when
 * updateRedstoneState is called; isRedstonePowered just returns the last value read.
 */
package ae2.helpers.patternprovider;

import ae2.block.crafting.PushDirection;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * What a pattern provider knows of its surroundings: the sides it pushes to, the machines it
 * finds there (looked up once and kept until a neighbour changes) and whether it gets a redstone
 * signal.
 */
public final class PatternProviderLogic {
    /**
     * The tile whose world and position every lookup uses; while it has no world there are no
     * targets and the provider reads as unpowered.
     */
    private final TileEntity host;
    /**
     * Starts at ALL, so a new logic pushes to all six sides until a direction is set.
     */
    private PushDirection pushDirection = PushDirection.ALL;
    /** The tile found on each side already looked at; a side looked at with no tile is absent. */
    private final EnumMap<EnumFacing, TileEntity> targets = new EnumMap<>(EnumFacing.class);
    /**
     * Sides already looked up, whether or not a tile was found there; kept apart from targets so
     * that a side with nothing on it is not looked up again on every call.
     */
    private final EnumSet<EnumFacing> lookedAt = EnumSet.noneOf(EnumFacing.class);
    /**
     * The last value updateRedstoneState read; false until it is first called.
     */
    private boolean redstonePowered;

    public PatternProviderLogic(TileEntity host) {
        this.host = host;
    }

    public void setPushDirection(PushDirection pushDirection) {
        // Setting the same direction keeps the caches; a different one clears every side, even
        // sides that are still pushed to.
        if (pushDirection != this.pushDirection) {
            this.pushDirection = pushDirection;
            this.invalidateTargetCaches();
        }
    }

    /** The sides pushed to: the push direction's one side, or every side for ALL. */
    private Set<EnumFacing> getPushSides() {
        var direction = this.pushDirection.getDirection();
        // A null direction stands for ALL. EnumSet iterates in the enum's declaration order, which
        // is the order getTargets reports targets in.
        return direction == null ? EnumSet.allOf(EnumFacing.class) : EnumSet.of(direction);
    }

    /** Forgets every machine found, so that each side is looked at again. */
    public void invalidateTargetCaches() {
        this.targets.clear();
        this.lookedAt.clear();
    }

    /** The block on that side changed: only that side is looked at again. */
    public void onNeighborChanged(EnumFacing side) {
        // Both the cached tile and the looked-at mark go, so the next getTarget for this side does
        // a fresh lookup.
        this.targets.remove(side);
        this.lookedAt.remove(side);
    }

    /** Reads whether the provider's block gets a redstone signal now. */
    public void updateRedstoneState() {
        World world = this.host.func_145831_w();
        // With no world the provider counts as unpowered.
        this.redstonePowered = world != null && world.func_175640_z(this.host.func_174877_v());
    }

    public boolean isRedstonePowered() {
        return this.redstonePowered;
    }

    /** The machines next to the provider on its push sides, in the order of the sides. */
    public List<TileEntity> getTargets() {
        // A new list on every call, so the caller may keep it or change it.
        var found = new ObjectArrayList<TileEntity>();
        for (var side : this.getPushSides()) {
            var target = this.getTarget(side);
            if (target != null) {
                found.add(target);
            }
        }
        return found;
    }

    @Nullable
    private TileEntity getTarget(EnumFacing side) {
        // add returns true only when the side was not marked yet, so the lookup runs once per side
        // between clears. If the host has no world at that moment, the side is still marked and
        // stays empty until it is cleared.
        if (this.lookedAt.add(side)) {
            World world = this.host.func_145831_w();
            if (world != null) {
                BlockPos pos = this.host.func_174877_v().func_177972_a(side);
                var tile = world.func_175625_s(pos);
                if (tile != null) {
                    // No entry is stored for an empty side, so the get below returns null for it.
                    this.targets.put(side, tile);
                }
            }
        }
        // A cached tile that counts as removed stays in the map and is skipped on each call until
        // its side is cleared.
        var target = this.targets.get(side);
        // A machine removed without telling us is not pushed to.
        return target != null && !target.func_145837_r() ? target : null;
    }
}
