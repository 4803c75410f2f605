/*
 * Decides on the client how many particles to add, and creates them for a given effect kind.
 */
package ae2.client;

import ae2.client.render.effects.VibrantFX;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * The client's part of the runtime's effects: particles, as many as the player's particle
 * setting allows.
 */
public final class ClientEffects {
    /** All particles (0) are always added, decreased (1) every other time, minimal (2) none. */
    public boolean shouldAddParticles(Random random) {
        // Reads the player's particle setting on every call, so a change in the options applies at
        // once.
        int setting = Minecraft.func_71410_x().field_71474_y.field_74362_aa;
        // && binds tighter than ||, so the random draw is made only for setting 1; setting 0
        // short-circuits to true.
        return setting == 0 || setting == 1 && random.nextBoolean();
    }

    /** Adds the effect's particle at the position; extra is what the effect needs beyond it. */
    public void spawnEffect(EffectType effect, World world, double x, double y, double z, @Nullable Object extra) {
        // Vibrant is the only effect; it ignores extra and adds a new VibrantFX at the position
        // through field_71452_i.
        switch (effect) {
            case Vibrant -> Minecraft.func_71410_x().field_71452_i.func_78873_a(new VibrantFX(world, x, y, z));
        }
    }
}
