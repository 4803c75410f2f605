// Stand-in for Minecraft 1.12.2's EntityPlayer (host stand-in, written from the mod's calls): a
// player with an inventory (holding the cursor stack), held items and an open container, which
// is the player's own inventory container while no other is open.
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.IGuiHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;

public abstract class EntityPlayer extends EntityLivingBase {
    /** inventory */
    public final InventoryPlayer field_71071_by = new InventoryPlayer(this);
    /** inventoryContainer */
    public final Container field_71069_bz;
    /** openContainer */
    public Container field_71070_bA;

    private final String name;

    protected EntityPlayer(World world, String name) {
        super(world);
        this.name = name;
        this.field_71069_bz = new ContainerPlayer(this.field_71071_by, this);
        this.field_71070_bA = this.field_71069_bz;
    }

    /** getName */
    public String func_70005_c_() {
        return this.name;
    }

    @Override
    public ItemStack func_184586_b(EnumHand hand) {
        return hand == EnumHand.MAIN_HAND ? this.field_71071_by.func_70448_g()
                : this.field_71071_by.field_184439_c.get(0);
    }

    @Override
    public void func_184611_a(EnumHand hand, ItemStack stack) {
        if (hand == EnumHand.MAIN_HAND) {
            this.field_71071_by.field_70462_a.set(this.field_71071_by.field_70461_c, stack);
        } else {
            this.field_71071_by.field_184439_c.set(0, stack);
        }
    }

    /**
     * dropItem: throws the stack into the world at the player, or does nothing for an empty
     * stack.
     */
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        if (stack.func_190926_b()) {
            return null;
        }
        // No pickup delay or throw motion in this stub; Minecraft sets a 40-tick pickup delay and
        // sends the item along the player's look.
        EntityItem item = new EntityItem(this.field_70170_p, this.field_70165_t, this.field_70163_u + 1.32D,
                this.field_70161_v, stack);
        this.field_70170_p.func_72838_d(item);
        return item;
    }

    /**
     * Forge: opens a GUI of the mod (its instance or id) through the mod's GUI handler. On the
     * server the handler's container opens and the same player's client side gets the screen; on
     * the client only the screen opens.
     */
    public void openGui(Object mod, int modGuiId, World world, int x, int y, int z) {
        IGuiHandler handler = NetworkRegistry.INSTANCE.getGuiHandler(mod);
        if (handler == null) {
            return;
        }
        if (world.field_72995_K) {
            Object screen = handler.getClientGuiElement(modGuiId, this, world, x, y, z);
            if (screen != null) {
                FMLCommonHandler.instance().showGuiScreen(screen);
            }
        } else if (this instanceof EntityPlayerMP serverPlayer) {
            serverPlayer.openServerGui(handler, mod, modGuiId, world, x, y, z);
        }
    }

    /** closeScreen: closes the open container and goes back to the player's own */
    public void func_71053_j() {
        // This stub closes the open container here; Minecraft's EntityPlayer.closeScreen only
        // switches back to the player's own container, and onContainerClosed is called from
        // EntityPlayerMP.closeContainer.
        this.field_71070_bA.func_75134_a(this);
        this.field_71070_bA = this.field_71069_bz;
    }
}
