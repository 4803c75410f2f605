// Stand-in for Minecraft 1.12.2's EntityLivingBase (host stand-in, written from the mod's calls): a
// living entity, which holds items in its hands.
package net.minecraft.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    protected EntityLivingBase(World world) {
        super(world);
    }

    /** getHeldItem */
    public abstract ItemStack func_184586_b(EnumHand hand);

    /** setHeldItem */
    public abstract void func_184611_a(EnumHand hand, ItemStack stack);
}
