/*
 * Holds one shared container that refuses every player, for code that needs a Container owner
 * outside an open screen; the class itself cannot be instantiated.
 */
package ae2.container;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public final class ContainerConstants {
    /**
     * The owner of crafting grids built outside any screen (pattern checks, the recipe tester,
     * crafting simulation). No player can use it, so nothing is ever synced through it.
     */
    public static final Container EMPTY_CONTAINER = new Container() {
        @Override
        public boolean func_75145_c(EntityPlayer player) {
            return false;
        }
    };

    private ContainerConstants() {
    }
}
