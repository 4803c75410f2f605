// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the probe's own
// default lines for one look, which config providers may change.
package mcjty.theoneprobe.api;

public interface IProbeConfig {
    /** When the probe lists the inventory of the looked-at thing itself. */
    IProbeConfig showChestContents(ConfigMode mode);

    ConfigMode getShowChestContents();

    enum ConfigMode {
        /** Never shown. */
        NOT,
        /** Shown on a plain look. */
        NORMAL,
        /** Shown only in the extended (sneaking) mode. */
        EXTENDED
    }
}
