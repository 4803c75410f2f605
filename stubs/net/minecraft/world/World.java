// Stand-in for Minecraft 1.12.2's World (host stand-in, written from the mod's calls). The host
// is one process that is both the integrated server and the client; each side has its own world.
package net.minecraft.world;

public class World {
    /** provider */
    public final WorldProvider field_73011_w;
    /** isRemote: true on the client side */
    public final boolean field_72995_K;

    public World(DimensionType dimension, boolean remote) {
        this.field_73011_w = new WorldProvider(dimension);
        this.field_72995_K = remote;
    }
}
