/*
 * Entry point called with the probe API. It registers the config provider, a block and an entity
 * provider that share one registry, and every TopIntegration found by ServiceLoader.
 */
package ae2.integration.modules.theoneprobe;

import ae2.api.integrations.theoneprobe.TopIntegration;
import ae2.integration.modules.igtooltip.TooltipProviderRegistry;

import java.util.ServiceLoader;
import java.util.function.Function;

import mcjty.theoneprobe.api.ITheOneProbe;

public class TheOneProbeModule implements Function<ITheOneProbe, Void> {
    private static boolean registered;

    private static synchronized void register(ITheOneProbe input) {
        // The static guard under synchronization makes every call after the first return without
        // registering anything.
        if (registered) {
            return;
        }

        registered = true;

        input.registerProbeConfigProvider(new AEConfigProvider());
        var providers = new TooltipProviderRegistry(true, true);
        input.registerProvider(new BlockEntityInfoProvider(providers));
        input.registerEntityProvider(new EntityInfoProvider(providers));

        // Uses this class's own class loader to discover the TopIntegration implementations.
        for (var integration : ServiceLoader.load(TopIntegration.class, TheOneProbeModule.class.getClassLoader())) {
            integration.register(input);
        }
    }

    @Override
    public Void apply(ITheOneProbe input) {
        register(input);
        return null;
    }
}
