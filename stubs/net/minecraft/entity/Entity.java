// Stand-in for Minecraft 1.12.2's Entity (host stand-in, written from the mod's calls): a thing in
// a world at a position, with Forge's custom entity data (kept with the entity when it is saved).
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class Entity {
    /** world */
    public World field_70170_p;
    /** posX */
    public double field_70165_t;
    /** posY */
    public double field_70163_u;
    /** posZ */
    public double field_70161_v;
    /** rotationYaw: 0 looks south, 90 west */
    public float field_70177_z;
    private boolean sneaking;
    private NBTTagCompound customEntityData;

    protected Entity(World world) {
        this.field_70170_p = world;
    }

    /** setPosition */
    public void func_70107_b(double x, double y, double z) {
        // Only the coordinates change in this stub; Minecraft also moves the entity's bounding
        // box.
        this.field_70165_t = x;
        this.field_70163_u = y;
        this.field_70161_v = z;
    }

    /** getPosition: the block the entity stands in */
    public BlockPos func_180425_c() {
        return new BlockPos((int) Math.floor(this.field_70165_t), (int) Math.floor(this.field_70163_u + 0.5D),
                (int) Math.floor(this.field_70161_v));
    }

    /** isSneaking */
    public boolean func_70093_af() {
        return this.sneaking;
    }

    /** setSneaking */
    public void func_70095_a(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Forge: data that mods keep on the entity; saved and loaded with it. */
    public NBTTagCompound getEntityData() {
        if (this.customEntityData == null) {
            this.customEntityData = new NBTTagCompound();
        }
        return this.customEntityData;
    }
}
