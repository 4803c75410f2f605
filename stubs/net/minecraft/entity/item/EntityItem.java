// Stand-in for Minecraft 1.12.2's EntityItem (host stand-in, written from the mod's calls): a stack
// lying in the world, as a player drops it.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityItem extends Entity {
    private ItemStack item;

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        super(world);
        // No starting motion in this stub; Minecraft's EntityItem gets a small random toss and a
        // random yaw.
        this.func_70107_b(x, y, z);
        this.item = stack;
    }

    /** getItem */
    public ItemStack func_92059_d() {
        return this.item;
    }
}
