// Stand-in for Minecraft 1.12.2's MathHelper (host stand-in, written from the mod's calls).
package net.minecraft.util.math;

public final class MathHelper {
    private MathHelper() {
    }

    /** clamp */
    public static float func_76131_a(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }
}
