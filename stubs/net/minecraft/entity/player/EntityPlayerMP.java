// Stand-in for Minecraft 1.12.2's EntityPlayerMP (host stand-in, written from the mod's calls): the
// server side's player. It numbers the containers it opens and listens to the open one; slot
// changes go to the same player's client side, which in this one-process host is linked
// directly (standing in for the network connection).
package net.minecraft.entity.player;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;

public class EntityPlayerMP extends EntityPlayer implements IContainerListener {
    /** currentWindowId */
    public int field_71139_cq;

    private EntityPlayer clientPlayer;

    public EntityPlayerMP(World world, String name) {
        super(world, name);
    }

    /** Host link: the client side's player of the same person. */
    public void setClientPlayer(EntityPlayer clientPlayer) {
        this.clientPlayer = clientPlayer;
    }

    /** getNextWindowId: window ids run 1..100 and wrap */
    public void func_71117_bO() {
        this.field_71139_cq = this.field_71139_cq % 100 + 1;
    }

    /** sendSlotContents: the client's container of the same window gets the slot's stack */
    @Override
    public void func_71111_a(Container container, int slotIndex, ItemStack stack) {
        if (this.clientPlayer != null && this.clientPlayer.field_71070_bA.field_75152_c == container.field_75152_c
                && slotIndex < this.clientPlayer.field_71070_bA.field_75151_b.size()) {
            this.clientPlayer.field_71070_bA.func_75141_a(slotIndex, stack.func_77946_l());
        }
    }

    /** sendWindowProperty: the client's container of the same window gets the value */
    @Override
    public void func_71112_a(Container container, int varToUpdate, int newValue) {
        if (this.clientPlayer != null && this.clientPlayer.field_71070_bA.field_75152_c == container.field_75152_c) {
            this.clientPlayer.field_71070_bA.func_75137_b(varToUpdate, newValue);
        }
    }

    /** updateHeldItem: the client's cursor stack becomes the server's */
    public void func_71113_k() {
        if (this.clientPlayer != null) {
            this.clientPlayer.field_71071_by.func_70437_b(this.field_71071_by.func_70445_o().func_77946_l());
        }
    }

    /** closeContainer: closes the open container and goes back to the player's own */
    public void func_71128_l() {
        this.field_71070_bA.func_75134_a(this);
        this.field_71070_bA = this.field_71069_bz;
    }

    /**
     * Forge: openGui on the server. The mod's GUI handler builds the container, which gets the
     * next window id and becomes the open one; the client (standing in for the open-GUI packet)
     * then builds and shows its screen under the same window id, and the container starts
     * sending its slots.
     */
    @Override
    public void openGui(Object mod, int modGuiId, World world, int x, int y, int z) {
        IGuiHandler handler = NetworkRegistry.INSTANCE.getGuiHandler(mod);
        if (handler == null) {
            return;
        }
        Object element = handler.getServerGuiElement(modGuiId, this, world, x, y, z);
        if (!(element instanceof Container container)) {
            return;
        }
        this.func_71117_bO();
        this.func_71128_l();
        container.field_75152_c = this.field_71139_cq;
        this.field_71070_bA = container;
        if (this.clientPlayer != null) {
            Container before = this.clientPlayer.field_71070_bA;
            this.clientPlayer.openGui(mod, modGuiId, this.clientPlayer.field_70170_p, x, y, z);
            if (this.clientPlayer.field_71070_bA != before) {
                this.clientPlayer.field_71070_bA.field_75152_c = container.field_75152_c;
            }
        }
        container.func_75132_a(this);
    }

    /**
     * onUpdateEntity, the container part: each server tick the open container sends its changes,
     * and one the player may no longer use is closed.
     */
    public void func_71127_g() {
        this.field_71070_bA.func_75142_b();
        if (!this.field_71070_bA.func_75145_c(this)) {
            this.func_71053_j();
        }
    }
}
