package ae2.api.integrations.theoneprobe;

import mcjty.theoneprobe.api.ITheOneProbe;

/**
 * It has a single method, so a lambda or method reference can be passed.
 */
@FunctionalInterface
public interface TopIntegration {
    /**
     * Called to register probe addons.
     */
    void register(ITheOneProbe api);
}
