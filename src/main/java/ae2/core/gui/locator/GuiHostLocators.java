/*
 * Builds a locator from a tile by wrapping the tile's func_174877_v position.
 */
package ae2.core.gui.locator;

import net.minecraft.tileentity.TileEntity;

public final class GuiHostLocators {
    private GuiHostLocators() {
    }

    public static GuiHostLocator forTile(TileEntity tile) {
        return new GuiHostLocator(tile.func_174877_v());
    }
}
