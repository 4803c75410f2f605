// Stand-in for Minecraft 1.12.2's Vec3d (host stand-in, written from the mod's calls): an
// immutable point, such as where a player's look hit a block or an entity.
package net.minecraft.util.math;

/**
 * No equals is defined here, so points with equal coordinates compare unequal, unlike Minecraft's
 * Vec3d.
 */
public class Vec3d {
    /** x */
    public final double field_72450_a;
    /** y */
    public final double field_72448_b;
    /** z */
    public final double field_72449_c;

    public Vec3d(double x, double y, double z) {
        this.field_72450_a = x;
        this.field_72448_b = y;
        this.field_72449_c = z;
    }

    @Override
    public String toString() {
        return "(" + this.field_72450_a + ", " + this.field_72448_b + ", " + this.field_72449_c + ")";
    }
}
