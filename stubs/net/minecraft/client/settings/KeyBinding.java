// Stand-in for Minecraft 1.12.2's KeyBinding with Forge's additions (host stand-in, written from the
// mod's calls): a named binding to one key code.
package net.minecraft.client.settings;

public class KeyBinding {
    private final int keyCode;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    /** Forge: whether this binding is on the given key (an unbound binding matches nothing). */
    public boolean isActiveAndMatches(int keyCode) {
        // Conflict context and key modifiers are ignored in this stub; Forge checks both.
        return keyCode != 0 && keyCode == this.keyCode;
    }
}
