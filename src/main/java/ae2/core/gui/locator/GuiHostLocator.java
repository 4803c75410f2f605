package ae2.core.gui.locator;

import net.minecraft.util.math.BlockPos;

/**
 * Where a screen's host is, in a form both sides can find it again by: a tile's position.
 */
public record GuiHostLocator(BlockPos pos) {
}
