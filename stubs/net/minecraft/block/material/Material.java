// Stand-in for Minecraft 1.12.2's Material (host stand-in, written from the mod's calls): what a
// block is made of, with its default map colour.
package net.minecraft.block.material;

public class Material {
    /** AIR */
    public static final Material field_151579_a = new Material(MapColor.field_151660_b);
    /** ROCK */
    public static final Material field_151576_e = new Material(MapColor.field_151665_m);
    /** IRON */
    public static final Material field_151573_f = new Material(MapColor.field_151668_h);
    /** GLASS */
    public static final Material field_151592_s = new Material(MapColor.field_151660_b);

    private final MapColor color;

    /**
     * Only a map colour; Minecraft's materials also carry flags such as solid or needs-a-tool.
     */
    public Material(MapColor color) {
        this.color = color;
    }

    /** getMaterialMapColor */
    public MapColor func_151565_r() {
        return this.color;
    }
}
