// Stand-in for Forge 1.12.2's Side (host stand-in): which side of the game code runs on.
package net.minecraftforge.fml.relauncher;

public enum Side {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
