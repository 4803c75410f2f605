/*
 * A particle built with zero speed and a pale blue tint (0.6, 0.8, 1.0), set up entirely in its
 * constructor; the random term gives a lifetime of 10 to 19.
 */
package ae2.client.render.effects;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.World;

/**
 * The sparkle of a quartz lamp: a small pale blue point that hangs still for a moment.
 */
public class VibrantFX extends Particle {
    public VibrantFX(World world, double x, double y, double z) {
        super(world, x, y, z, 0.0D, 0.0D, 0.0D);
        this.func_70538_b(0.6F, 0.8F, 1.0F);
        this.field_70544_f = 0.3F;
        // Short-lived, with some spread so that a lamp's sparkles do not blink in step.
        this.field_70547_e = 10 + world.field_73012_v.nextInt(10);
    }
}
