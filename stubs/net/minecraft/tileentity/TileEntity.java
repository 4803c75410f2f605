// Stand-in for Minecraft 1.12.2's TileEntity (host stand-in, written from the mod's calls): the
// data of one block in a world, kept by the world at the block's position.
package net.minecraft.tileentity;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntity {
    private static final Map<Class<? extends TileEntity>, ResourceLocation> KEYS = new Object2ObjectOpenHashMap<>();

    /** world */
    protected World field_145850_b;
    /** pos */
    protected BlockPos field_174879_c = new BlockPos(0, 0, 0);
    /** tileEntityInvalid */
    protected boolean field_145846_f;

    /** register: the id under which tiles of the class are saved */
    public static void func_190560_a(String id, Class<? extends TileEntity> tileClass) {
        ResourceLocation key = new ResourceLocation(id);
        if (KEYS.containsValue(key)) {
            throw new IllegalArgumentException("Duplicate tile id " + key);
        }
        KEYS.put(tileClass, key);
    }

    /** getKey: the registered id of a tile class, or null */
    public static ResourceLocation func_190559_a(Class<? extends TileEntity> tileClass) {
        return KEYS.get(tileClass);
    }

    /** readFromNBT: the position; subclasses read their own data after it */
    public void func_145839_a(NBTTagCompound tag) {
        this.field_174879_c = new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z"));
    }

    /** writeToNBT: the id and position; subclasses add their own data */
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        ResourceLocation key = KEYS.get(this.getClass());
        if (key == null) {
            throw new IllegalStateException(this.getClass() + " is missing a mapping! This is a bug!");
        }
        tag.func_74778_a("id", key.toString());
        tag.func_74768_a("x", this.field_174879_c.func_177958_n());
        tag.func_74768_a("y", this.field_174879_c.func_177956_o());
        tag.func_74768_a("z", this.field_174879_c.func_177952_p());
        return tag;
    }

    /** getUpdateTag: what the client gets of the tile when its chunk is sent */
    public NBTTagCompound func_189517_E_() {
        // The host's update tag holds only the id and position, while here it goes through
        // writeToNBT, so a subclass's own data is sent too.
        return this.func_189515_b(new NBTTagCompound());
    }

    /** Forge: the client reads the update tag */
    public void handleUpdateTag(NBTTagCompound tag) {
        this.func_145839_a(tag);
    }

    /** getWorld */
    public World func_145831_w() {
        return this.field_145850_b;
    }

    /** setWorld */
    public void func_145834_a(World world) {
        this.field_145850_b = world;
    }

    /** getPos */
    public BlockPos func_174877_v() {
        return this.field_174879_c;
    }

    /** setPos */
    public void func_174878_a(BlockPos pos) {
        this.field_174879_c = pos;
    }

    /** getBlockType: the block at the tile's position */
    public Block func_145838_q() {
        // The host caches the block and gives null without a world, where this lookup throws.
        return this.field_145850_b.func_180495_p(this.field_174879_c).func_177230_c();
    }

    /** markDirty: tells the world that the tile has unsaved changes */
    public void func_70296_d() {
        if (this.field_145850_b != null) {
            // The host also updates comparator output next to a non-air block here, while this
            // stub only marks the chunk.
            this.field_145850_b.func_175646_b(this.field_174879_c, this);
        }
    }

    /** isInvalid: the tile was removed from its world */
    public boolean func_145837_r() {
        return this.field_145846_f;
    }

    /** invalidate */
    public void func_145843_s() {
        this.field_145846_f = true;
    }

    /** validate */
    public void func_145829_t() {
        this.field_145846_f = false;
    }

    /** Forge: called once the world has added the tile. */
    public void onLoad() {
    }
}
