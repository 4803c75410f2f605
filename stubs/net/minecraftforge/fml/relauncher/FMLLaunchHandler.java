// Stand-in for Forge 1.12.2's FMLLaunchHandler (host stand-in): tells whether the game runs in a
// development environment, as the host's launch sets it (the system property
// fml.deobfuscatedEnvironment).
package net.minecraftforge.fml.relauncher;

public final class FMLLaunchHandler {
    private FMLLaunchHandler() {
    }

    public static boolean isDeobfuscatedEnvironment() {
        return Boolean.getBoolean("fml.deobfuscatedEnvironment");
    }
}
