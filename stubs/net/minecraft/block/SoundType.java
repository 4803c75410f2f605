// Stand-in for Minecraft 1.12.2's SoundType (host stand-in, written from the mod's calls): the
// volume and pitch a block's sounds play at.
package net.minecraft.block;

public class SoundType {
    /** STONE */
    public static final SoundType field_185851_d = new SoundType(1.0F, 1.0F);
    /** GLASS */
    public static final SoundType field_185853_f = new SoundType(1.0F, 1.0F);

    /** volume */
    public final float field_185860_m;
    /** pitch */
    public final float field_185861_n;

    /**
     * Minecraft's SoundType also carries its break, step, place, hit and fall sounds.
     */
    public SoundType(float volume, float pitch) {
        this.field_185860_m = volume;
        this.field_185861_n = pitch;
    }
}
