package ae2.util;

import net.minecraftforge.fml.relauncher.FMLLaunchHandler;

public final class Platform {
    private Platform() {
    }

    /**
     * True when the game runs from a development environment rather than a release.
     */
    public static boolean isDev() {
        return FMLLaunchHandler.isDeobfuscatedEnvironment();
    }
}
