// Stand-in for Minecraft 1.12.2's WorldProvider (host stand-in): tells a world's dimension.
package net.minecraft.world;

/**
 * Forge's WorldProvider is abstract; this stub is concrete and returns the dimension type given to
 * its constructor.
 */
public class WorldProvider {
    private final DimensionType dimension;

    public WorldProvider(DimensionType dimension) {
        this.dimension = dimension;
    }

    /** getDimensionType */
    public DimensionType func_186058_p() {
        return this.dimension;
    }
}
