// Stand-in for Minecraft 1.12.2's GameSettings (host stand-in, written from the mod's calls): the key
// bindings the mod reads, with the host's default keys, and the GUI scale.
package net.minecraft.client.settings;

public class GameSettings {
    /** keyBindInventory (E) */
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", 18, "key.categories.inventory");
    /** keyBindDrop (Q) */
    public KeyBinding field_74316_C = new KeyBinding("key.drop", 16, "key.categories.inventory");
    /** keyBindPickBlock (middle mouse, -98) */
    public KeyBinding field_74322_I = new KeyBinding("key.pickItem", -98, "key.categories.gameplay");
    /** keyBindsHotbar (1 to 9) */
    public KeyBinding[] field_151456_ac = new KeyBinding[9];
    /** particleSetting: 0 all, 1 decreased, 2 minimal */
    public int field_74362_aa;
    /** guiScale (0 = auto) */
    public int field_74335_Z;

    public GameSettings() {
        for (int i = 0; i < 9; i++) {
            this.field_151456_ac[i] = new KeyBinding("key.hotbar." + (i + 1), 2 + i, "key.categories.inventory");
        }
    }
}
