// Stand-in for Minecraft 1.12.2's DimensionType (host stand-in): the host's dimensions.
package net.minecraft.world;

public enum DimensionType {
    OVERWORLD,
    NETHER,
    THE_END
}
