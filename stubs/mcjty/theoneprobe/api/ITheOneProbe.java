// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): what a mod gets
// handed through the IMC function, to register its providers.
package mcjty.theoneprobe.api;

public interface ITheOneProbe {
    void registerProvider(IProbeInfoProvider provider);

    void registerEntityProvider(IProbeInfoEntityProvider provider);

    void registerProbeConfigProvider(IProbeConfigProvider provider);
}
