// Stand-in for Minecraft 1.12.2's MapColor (host stand-in, written from the mod's calls): the
// colour a block shows on maps.
package net.minecraft.block.material;

public class MapColor {
    /** AIR */
    public static final MapColor field_151660_b = new MapColor(0);
    /** STONE */
    public static final MapColor field_151665_m = new MapColor(0x707070);
    /** IRON */
    public static final MapColor field_151668_h = new MapColor(0xA7A7A7);
    /** QUARTZ */
    public static final MapColor field_151677_p = new MapColor(0xFFFCF5);

    /** colorValue */
    public final int field_76291_p;

    /**
     * Minecraft's map colours also take an index into a shared colour table.
     */
    private MapColor(int colorValue) {
        this.field_76291_p = colorValue;
    }
}
