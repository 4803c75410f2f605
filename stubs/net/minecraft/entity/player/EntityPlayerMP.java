// Stand-in for Minecraft 1.12.2's EntityPlayerMP (host stand-in, written from the mod's calls): the
// server side's player. It numbers the containers it opens and listens to the open one; slot
// changes go to the same player's client side, which in this one-process host is linked
// directly (standing in for the network connection).
package net.minecraft.entity.player;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.item.ItemStack;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;

public class EntityPlayerMP extends EntityPlayer implements IContainerListener {
    /** interactionManager */
    public final PlayerInteractionManager field_71134_c = new PlayerInteractionManager();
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

    /** Host link: the client side's player, or null when no client is connected for this player. */
    public EntityPlayer clientPlayer() {
        return this.clientPlayer;
    }

    /** getNextWindowId: window ids run 1..100 and wrap */
    public void func_71117_bO() {
        this.field_71139_cq = this.field_71139_cq % 100 + 1;
    }

    /** closeScreen: the open container closes here and the client's screen closes too */
    @Override
    public void func_71053_j() {
        this.func_71128_l();
        // As the close-window packet does: the client closes its screen without answering.
        if (this.clientPlayer instanceof EntityPlayerSP client) {
            client.func_175159_q();
        }
    }

    /** closeContainer: the open container closes and the player's own is open again */
    public void func_71128_l() {
        this.field_71070_bA.func_75134_a(this);
        this.field_71070_bA = this.field_71069_bz;
    }

    /**
     * The server's part of openGui: the container gets the next window id and becomes the open
     * container; the client side opens its screen under the same id, then this player listens to
     * the container, which sends every slot to the client.
     */
    void openServerGui(IGuiHandler handler, Object mod, int modGuiId, World world, int x, int y, int z) {
        if (!(handler.getServerGuiElement(modGuiId, this, world, x, y, z) instanceof Container container)) {
            return;
        }
        this.func_71117_bO();
        this.func_71128_l();
        container.field_75152_c = this.field_71139_cq;
        this.field_71070_bA = container;
        if (this.clientPlayer != null) {
            this.clientPlayer.openGui(mod, modGuiId, this.clientPlayer.field_70170_p, x, y, z);
            if (this.clientPlayer.field_71070_bA != this.clientPlayer.field_71069_bz) {
                this.clientPlayer.field_71070_bA.field_75152_c = this.field_71139_cq;
            }
        }
        container.func_75132_a(this);
    }

    /** sendSlotContents: the client's container of the same window gets the slot's stack */
    @Override
    public void func_71111_a(Container container, int slotIndex, ItemStack stack) {
        // Crafting result slots are sent too in this stub; Minecraft skips them, and sends nothing
        // while only quantities are changing.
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

    /**
     * onUpdateEntity, the container part: each server tick the open container sends its changes,
     * and one the player may no longer use is closed.
     */
    public void func_71127_g() {
        // Only the container part runs in this stub; Minecraft's onUpdateEntity also ticks the
        // rest of the player.
        this.field_71070_bA.func_75142_b();
        if (!this.field_71070_bA.func_75145_c(this)) {
            this.func_71053_j();
        }
    }
}
