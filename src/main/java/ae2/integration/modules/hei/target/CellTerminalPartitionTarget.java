/*
 * Ghost-ingredient drop target for one cell terminal partition slot: a fixed screen rectangle
 * whose drop hands a prepared stack to the GUI.
 */
package ae2.integration.modules.hei.target;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.implementations.GuiCellTerminal;

import java.awt.Rectangle;

import mezz.jei.api.gui.IGhostIngredientHandler;

import org.jetbrains.annotations.NotNull;

public record CellTerminalPartitionTarget<T>(
        GuiCellTerminal gui,
        int slotIndex,
        Rectangle area,
        GenericStack stack) implements IGhostIngredientHandler.Target<T> {
    @Override
    public @NotNull Rectangle getArea() {
        return area;
    }

    @Override
    public void accept(@NotNull T ingredient) {
        // The dropped ingredient itself is ignored; the stack captured when this target was built
        // is what gets applied.
        gui.acceptPartitionGhost(slotIndex, stack);
    }
}
