/*
 * Keeps the single running mod instance in a static field and routes particle and effect requests
 * to client effects, which exist only after the client starts them.
 */
package ae2.core;

import ae2.client.ClientEffects;
import ae2.client.EffectType;

import java.util.Random;

import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * What both sides of the mod share. {@link #runtime()} is the running instance, through which
 * side-specific effects are reached.
 */
public abstract class AppEngBase {
    private static AppEngBase runtime;

    /** Set when the mod starts on the client; a server shows no effects. */
    @Nullable
    private ClientEffects clientEffects;

    protected AppEngBase() {
        // Whichever subclass Forge constructs becomes the runtime; until then runtime() returns
        // null.
        runtime = this;
    }

    public static AppEngBase runtime() {
        return runtime;
    }

    /** The client side starts its effects; called from the client's start. */
    protected void startClientEffects() {
        // Called from the client's pre-initialisation; before that, and on a server, both effect
        // methods fall through.
        this.clientEffects = new ClientEffects();
    }

    /** Whether a particle should be added now; never on a server. */
    public boolean shouldAddParticles(Random random) {
        return this.clientEffects != null && this.clientEffects.shouldAddParticles(random);
    }

    /** Shows the effect at the position on the client; a server has nothing to show. */
    public void spawnEffect(EffectType effect, World world, double x, double y, double z, @Nullable Object extra) {
        if (this.clientEffects != null) {
            this.clientEffects.spawnEffect(effect, world, x, y, z, extra);
        }
    }
}
