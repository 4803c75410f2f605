/*
 * A display-only slot bound to one slot of a pattern container entry's inventory. On the client, a
 * non-empty stack is shown through the entry's pattern display stack for the current world. The
 * final overrides below return false, zero or an empty stack, or ignore the given stack, so the
 * slot neither takes nor gives up items.
 */
package ae2.client.gui.me.patternaccess;

import ae2.container.slot.AppEngSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public class GuiPatternSlot extends AppEngSlot {

    /**
     * Entry whose inventory backs this slot; it also supplies the display stack.
     */
    private final PatternContainerEntry machineInv;

    public GuiPatternSlot(PatternContainerEntry machineInv, int machineInvSlot, int x, int y) {
        super(machineInv.getInventory(), machineInvSlot, x, y);
        this.machineInv = machineInv;
    }

    @Override
    public ItemStack getDisplayStack() {
        // Only on the client is the shown stack replaced; otherwise the super class's stack is
        // returned unchanged.
        if (this.isRemote()) {
            ItemStack stack = super.getDisplayStack();
            if (!stack.func_190926_b()) {
                // The world comes from the container's player when a container is attached, else
                // from the client instance; with no world the raw stack is shown.
                World world = getContainer() != null
                        ? getContainer().getPlayer().field_70170_p
                        : Minecraft.func_71410_x().field_71441_e;
                if (world != null) {
                    return machineInv.getPatternDisplayStack(stack, world);
                }
            }
        }
        return super.getDisplayStack();
    }

    public PatternContainerEntry getMachineInv() {
        return machineInv;
    }

    @Override
    public final boolean func_75214_a(@NotNull ItemStack stack) {
        // Refusing every stack here keeps the slot from accepting items.
        return false;
    }

    @Override
    public final boolean func_82869_a(@NotNull final EntityPlayer player) {
        return false;
    }

    @Override
    public final int func_75219_a() {
        return 0;
    }

    @Override
    public final void func_75215_d(@NotNull ItemStack stack) {
        // Client-side container...
    }

    @Override
    @NotNull
    public final ItemStack func_75209_a(int amount) {
        return ItemStack.field_190927_a; // Cannot be removed!
    }
}
