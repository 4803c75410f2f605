// Stand-in for Forge 1.12.2's FMLPreInitializationEvent (host stand-in): a lifecycle event the loader fires.
package net.minecraftforge.fml.common.event;

import java.io.File;

import net.minecraftforge.fml.relauncher.Side;

public class FMLPreInitializationEvent extends FMLStateEvent {
    private final File configDirectory;

    public FMLPreInitializationEvent(Side side, File configDirectory) {
        super(side);
        this.configDirectory = configDirectory;
    }

    /**
     * Only the config directory is given; Forge's event also offers the mod's log and suggested
     * config file.
     */
    public File getModConfigurationDirectory() {
        return this.configDirectory;
    }
}
