/*
 * Writes the grid's device counts as text in the foreground, reading the container's status afresh
 * on every frame. A header comes first; after it comes either one notice, when the container
 * reports the grid as oversize, or one line per status group.
 */
package ae2.client.gui.implementations;

import ae2.client.gui.AEBaseGui;
import ae2.container.implementations.ContainerNetworkStatus;
import ae2.core.localization.GuiText;

import net.minecraft.entity.player.InventoryPlayer;

/**
 * The plain screen over a {@link ContainerNetworkStatus}: the grid's devices, one line a kind.
 */
public class GuiNetworkStatus extends AEBaseGui<ContainerNetworkStatus> {
    private static final int TEXT_COLOR = 0x404040;
    private static final int LINE_HEIGHT = 10;

    public GuiNetworkStatus(ContainerNetworkStatus container, InventoryPlayer playerInventory) {
        super(container, playerInventory);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        this.field_146289_q.func_78276_b(GuiText.NetworkDetails.getLocal(), 8, 6, TEXT_COLOR);
        // Lines start one step below the header and advance 10 px each, so the third group sits at
        // y 36.
        int y = 6 + LINE_HEIGHT;
        if (this.container.isOversize()) {
            this.field_146289_q.func_78276_b(GuiText.NetworkDetailsOversize.getLocal(), 8, y, TEXT_COLOR);
            return;
        }
        var status = this.container.getStatus();
        // Nothing beyond the header is drawn until a status is present.
        if (status != null) {
            for (var group : status.groups()) {
                // Each line reads as the count, " x ", then the display name's formatted text.
                String line = group.count() + " x " + group.display().getDisplayName().func_150254_d();
                this.field_146289_q.func_78276_b(line, 8, y, TEXT_COLOR);
                y += LINE_HEIGHT;
            }
        }
    }
}
