// Stand-in for TheOneProbe's per-look config (the other mod's part): starts from the probe's
// defaults, and the registered config providers change it before the providers run.
package mcjty.theoneprobe.apiimpl;

import mcjty.theoneprobe.api.IProbeConfig;

public final class ProbeConfig implements IProbeConfig {
    private ConfigMode showChestContents = ConfigMode.EXTENDED;

    @Override
    public ProbeConfig showChestContents(ConfigMode mode) {
        this.showChestContents = mode;
        return this;
    }

    @Override
    public ConfigMode getShowChestContents() {
        return this.showChestContents;
    }
}
