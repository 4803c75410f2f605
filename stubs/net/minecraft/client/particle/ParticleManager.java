// Stand-in for Minecraft 1.12.2's ParticleManager (host stand-in, written from the mod's calls):
// the client's particles; it keeps what it is given, as nothing is drawn.
package net.minecraft.client.particle;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

public class ParticleManager {
    private final List<Particle> particles = new ObjectArrayList<>();

    /** addEffect */
    public void func_78873_a(Particle particle) {
        // Particles are never removed in this stub, unlike Minecraft, which ticks them and drops
        // each one whose lifetime ends.
        this.particles.add(particle);
    }

    /** Host view: the particles added so far, oldest first. */
    public List<Particle> particles() {
        return this.particles;
    }
}
