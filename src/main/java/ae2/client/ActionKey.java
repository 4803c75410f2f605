/*
 * Wraps each key binding the mod defines, so that input handlers can test a pressed key code
 * against it.
 */
package ae2.client;

import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/** The mod's own key bindings, each with its default key. */
public enum ActionKey {
    /** Closes the terminal and shows where the hovered stack flows in the network (default F). */
    LOCATE_INGREDIENT_FLOW("key.ae2.locate_ingredient_flow", Keyboard.KEY_F);

    private final KeyBinding binding;

    ActionKey(String description, int defaultKey) {
        // Each binding is built once, with its constant, and all of them share one category key.
        this.binding = new KeyBinding(description, defaultKey, "key.ae2.category");
    }

    public boolean isActiveAndMatches(int keyCode) {
        return this.binding.isActiveAndMatches(keyCode);
    }
}
