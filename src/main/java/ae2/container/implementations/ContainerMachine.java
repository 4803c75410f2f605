/*
 * Builds a container for any machine tile: optional machine slots in rows of nine, then the
 * player's inventory moved down below them, so machine slots always hold the lowest indices.
 * Shift-clicks move stacks across that index boundary. register binds six machine keys to this
 * class, and only the pattern provider supplies slots.
 */
package ae2.container.implementations;

import ae2.api.inventories.InternalInventory;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.SlotSemantic;
import ae2.container.SlotSemantics;
import ae2.container.slot.AppEngSlot;
import ae2.tile.crafting.TileMolecularAssembler;
import ae2.tile.crafting.TilePatternProvider;
import ae2.tile.crafting.TileRequester;
import ae2.tile.spatial.TileSpatialAnchor;
import ae2.tile.spatial.TileSpatialIOPort;
import ae2.tile.storage.TileIOPort;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The plain screen of a machine block: the machine's own slots, if it has any, above the player's
 * inventory. One class serves every machine key.
 */
public class ContainerMachine extends AEBaseContainer {
    /** Where the player's inventory starts in the panel, below three rows of machine slots. */
    private static final int PLAYER_INVENTORY_TOP = 84;

    private final TileEntity machine;

    public ContainerMachine(GuiIds.GuiKey key, InventoryPlayer playerInventory, TileEntity machine,
            @Nullable InternalInventory machineSlots) {
        super(key, playerInventory, machine);
        this.machine = machine;
        // Null means no machine slots, so every slot is a player slot.
        if (machineSlots != null) {
            // Rows of nine under the title, where a chest's first rows sit.
            for (int i = 0; i < machineSlots.size(); i++) {
                // Slot 10, for example, lands at x 8 + 18 = 26, y 18 + 18 = 36.
                this.addSlot(new AppEngSlot(machineSlots, i, 8 + i % 9 * 18, 18 + i / 9 * 18),
                        SlotSemantics.ENCODED_PATTERN);
            }
        }
        this.createPlayerInventorySlots(playerInventory);
        // The player's slots come at the top left; a plain panel has them in its lower half, as a
        // chest's screen does.
        for (var semantic : new SlotSemantic[] {SlotSemantics.PLAYER_INVENTORY, SlotSemantics.PLAYER_HOTBAR}) {
            for (var slot : this.getSlots(semantic)) {
                // After the shift of 84 the main rows sit at y 84, 102 and 120 and the hotbar at
                // 142.
                slot.field_75221_f += PLAYER_INVENTORY_TOP;
            }
        }
    }

    /**
     * transferStackInSlot: a shift-click moves the stack between the machine's slots and the
     * player's, into the slots that take it.
     */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Machine slots were added first, so their count is also the index where player slots
        // begin.
        int machineSlots = this.getSlots(SlotSemantics.ENCODED_PATTERN).size();
        var slot = this.field_75151_b.get(index);
        var stack = slot.func_75211_c();
        // Copied before merging, so the returned stack is what the slot held before the move.
        var moved = stack.func_77946_l();
        boolean fromMachine = index < machineSlots;
        // With 9 machine slots, index 3 merges into 9 through the end and index 12 into 0 through
        // 8; with no machine slots the target range is empty and nothing moves.
        if (stack.func_190926_b() || !this.func_75135_a(stack, fromMachine ? machineSlots : 0,
                fromMachine ? this.field_75151_b.size() : machineSlots, false)) {
            return ItemStack.field_190927_a;
        }
        // Written back through the slot, so that the machine hears of the change.
        slot.func_75215_d(stack.func_190926_b() ? ItemStack.field_190927_a : stack);
        return moved;
    }

    public TileEntity getMachine() {
        return this.machine;
    }

    /** The machine keys' containers; the pattern provider shows its pattern slots. */
    public static void register() {
        // Machines with no pattern inventory pass null and get only the player's slots.
        GuiIds.register(GuiIds.GuiKey.MOLECULAR_ASSEMBLER, TileMolecularAssembler.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.MOLECULAR_ASSEMBLER, inventory, tile, null));
        // The pattern provider's terminal pattern inventory becomes the machine slots.
        GuiIds.register(GuiIds.GuiKey.PATTERN_PROVIDER, TilePatternProvider.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.PATTERN_PROVIDER, inventory, tile,
                        tile.getTerminalPatternInventory()));
        GuiIds.register(GuiIds.GuiKey.REQUESTER, TileRequester.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.REQUESTER, inventory, tile, null));
        GuiIds.register(GuiIds.GuiKey.SPATIAL_ANCHOR, TileSpatialAnchor.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.SPATIAL_ANCHOR, inventory, tile, null));
        GuiIds.register(GuiIds.GuiKey.SPATIAL_IO_PORT, TileSpatialIOPort.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.SPATIAL_IO_PORT, inventory, tile, null));
        GuiIds.register(GuiIds.GuiKey.IO_PORT, TileIOPort.class,
                (inventory, tile) -> new ContainerMachine(GuiIds.GuiKey.IO_PORT, inventory, tile, null));
    }
}
