// Stand-in for Minecraft 1.12.2's SoundHandler (host stand-in, written from the mod's calls): plays
// nothing, but counts the sounds asked for.
package net.minecraft.client.audio;

public class SoundHandler {
    private int played;

    /** Plays a sound by its event name (the host's side; nothing is heard). */
    public void play(String soundEvent) {
        this.played++;
    }

    /** How many sounds were asked for (the host's view). */
    public int played() {
        return this.played;
    }
}
