/*
 * With a single method, the two factories can be lambdas that return a fixed player or null, and
 * each call makes a new source object.
 */
package ae2.api.networking.security;

import net.minecraft.entity.player.EntityPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who performs a storage operation: a player or nobody in particular.
 */
public interface IActionSource {
    /** The acting player, or null for an action of the machine itself. */
    @Nullable
    EntityPlayer player();

    static IActionSource ofPlayer(EntityPlayer player) {
        return () -> player;
    }

    static IActionSource empty() {
        return () -> null;
    }
}
