// Stand-in for Minecraft 1.12.2's Particle (host stand-in, written from the mod's calls): one
// client particle at a position, with its scale and lifetime. Nothing draws it.
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class Particle {
    /** posX */
    protected double field_187126_f;
    /** posY */
    protected double field_187127_g;
    /** posZ */
    protected double field_187128_h;
    /** particleScale */
    protected float field_70544_f = 1.0F;
    /** particleMaxAge: ticks the particle lives */
    protected int field_70547_e = 20;

    /**
     * The world and motion arguments are ignored in this stub; Minecraft's Particle keeps the
     * world and starts the particle moving from them.
     */
    protected Particle(World world, double x, double y, double z, double motionX, double motionY, double motionZ) {
        this.field_187126_f = x;
        this.field_187127_g = y;
        this.field_187128_h = z;
    }

    /** setRBGColorF: the colour it would be drawn in */
    public void func_70538_b(float red, float green, float blue) {
    }

    /** Host view: the position the particle was spawned at. */
    public double[] position() {
        return new double[] {this.field_187126_f, this.field_187127_g, this.field_187128_h};
    }
}
