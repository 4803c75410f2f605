/*
 * Keeps a client-side array of partition entries for the cell terminal, and maps each entry index
 * to its screen rectangle so that dropped stacks land in the right place. Entries start null and
 * change only through acceptPartitionGhost.
 */
package ae2.client.gui.implementations;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.AEBaseGui;
import ae2.container.AEBaseContainer;

import java.awt.Rectangle;

import net.minecraft.entity.player.InventoryPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The cell terminal's screen, in its plainest form: the partition of the cell being edited, one
 * slot per entry in rows of nine, which stacks dragged from the recipe viewer fill.
 */
public class GuiCellTerminal extends AEBaseGui<AEBaseContainer> {
    /** A cell's partition holds 63 entries: seven rows of nine. */
    public static final int PARTITION_SLOTS = 63;
    private static final int COLUMNS = 9;
    private static final int LEFT = 8;
    private static final int TOP = 18;
    private static final int SLOT = 18;

    private final GenericStack[] partition = new GenericStack[PARTITION_SLOTS];

    public GuiCellTerminal(AEBaseContainer container, InventoryPlayer playerInventory) {
        super(container, playerInventory);
    }

    /** The screen area of a partition slot, for the slot's 16x16 item square. */
    public Rectangle partitionSlotArea(int slotIndex) {
        // Row-major with nine columns: slot 10 is column 1, row 1, at getGuiLeft() + 26 and
        // getGuiTop() + 36.
        return new Rectangle(getGuiLeft() + LEFT + slotIndex % COLUMNS * SLOT,
                getGuiTop() + TOP + slotIndex / COLUMNS * SLOT, 16, 16);
    }

    @Nullable
    public GenericStack getPartition(int slotIndex) {
        // Returns null for an unset entry; an index outside 0 to 62 throws here, whereas
        // acceptPartitionGhost ignores it.
        return this.partition[slotIndex];
    }

    /** A stack dropped on a partition slot becomes that slot's entry; other indices are ignored. */
    public void acceptPartitionGhost(int slotIndex, GenericStack stack) {
        if (slotIndex >= 0 && slotIndex < PARTITION_SLOTS)
            this.partition[slotIndex] = stack;
    }
}
