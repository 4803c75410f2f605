/*
 * Gives several machine GUIs one shared screen, which draws only a title over the base panel and
 * slots. register ties each listed key to ContainerMachine and this constructor; the title is read
 * from the machine's block on every frame.
 */
package ae2.client.gui.implementations;

import ae2.client.gui.AEBaseGui;
import ae2.container.GuiIds;
import ae2.container.implementations.ContainerMachine;

import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.InventoryPlayer;

/**
 * The plain screen over a {@link ContainerMachine}: a panel with the machine's name, its slots and
 * the player's inventory.
 */
public class GuiMachine extends AEBaseGui<ContainerMachine> {
    private static final int TITLE_COLOR = 0x404040;

    public GuiMachine(ContainerMachine container, InventoryPlayer playerInventory) {
        super(container, playerInventory);
    }

    /** The machine's block name, as its item shows it. */
    public String getTitle() {
        // The block's translation key with ".name" appended is looked up, the same key its item
        // name uses.
        return I18n.func_135052_a(this.container.getMachine().func_145838_q().func_149739_a() + ".name");
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        // Drawn in the foreground pass at panel-relative (8, 6), in dark grey.
        this.field_146289_q.func_78276_b(this.getTitle(), 8, 6, TITLE_COLOR);
    }

    /** The one screen of every machine key. */
    public static void register() {
        // A key missing from this list gets no screen from here.
        for (var key : new GuiIds.GuiKey[] {GuiIds.GuiKey.MOLECULAR_ASSEMBLER, GuiIds.GuiKey.PATTERN_PROVIDER,
                GuiIds.GuiKey.REQUESTER, GuiIds.GuiKey.SPATIAL_ANCHOR, GuiIds.GuiKey.SPATIAL_IO_PORT,
                GuiIds.GuiKey.IO_PORT}) {
            GuiIds.registerScreen(key, ContainerMachine.class, GuiMachine::new);
        }
    }
}
