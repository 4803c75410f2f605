/*
 * Base tile that keeps a front/up orientation and saves it under an "orientation" compound, next
 * to whatever subclasses add. Reading goes readFromNBT, then loadTag, and writing goes writeToNBT,
 * then saveAdditional, so subclasses override those two and call super first. onLoad forwards to
 * onReady, the hook where subclasses do setup that needs the world. Setting a new orientation runs
 * onOrientationChanged before the tile is marked dirty.
 */
package ae2.tile;

import ae2.api.orientation.BlockOrientation;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;

/**
 * The mod's tiles: they keep their block's orientation, save through {@link #saveAdditional} and
 * {@link #loadTag}, and get {@link #onReady()} once the world has them.
 */
public class AEBaseTile extends TileEntity {
    private BlockOrientation orientation = BlockOrientation.DEFAULT;

    public BlockOrientation getOrientation() {
        return this.orientation;
    }

    public void setOrientation(BlockOrientation orientation) {
        // Setting an equal orientation does nothing: the hook does not run and there is no save,
        // so loading an unchanged tag does not mark the tile dirty.
        if (!orientation.equals(this.orientation)) {
            this.orientation = orientation;
            this.onOrientationChanged(orientation);
            this.saveChanges();
        }
    }

    protected void onOrientationChanged(BlockOrientation orientation) {
    }

    /** The item this tile's block drops and shows as. */
    public ItemStack getItemFromTile() {
        return new ItemStack(Item.func_150898_a(this.func_145838_q()), 1);
    }

    /** Marks the tile as changed, so that the world saves it. */
    public void saveChanges() {
        this.func_70296_d();
    }

    /** Called once the tile is in its world. */
    public void onReady() {
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.onReady();
    }

    public void loadTag(NBTTagCompound tag) {
        if (tag.func_74764_b("orientation")) {
            var data = tag.func_74775_l("orientation");
            var front = EnumFacing.func_176739_a(data.func_74779_i("front"));
            var up = EnumFacing.func_176739_a(data.func_74779_i("up"));
            // Front and up must lie on different axes. A name that does not parse, or a pair such
            // as front north with up south, is ignored and the current orientation stays.
            if (front != null && up != null && front.func_176740_k() != up.func_176740_k()) {
                this.setOrientation(new BlockOrientation(front, up));
            }
        }
    }

    public void saveAdditional(NBTTagCompound tag) {
        var data = new NBTTagCompound();
        data.func_74778_a("front", this.orientation.front().func_176610_l());
        data.func_74778_a("up", this.orientation.up().func_176610_l());
        tag.func_74782_a("orientation", data);
    }

    /** readFromNBT */
    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        this.loadTag(tag);
    }

    /** writeToNBT */
    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        // super writes its own data into the tag first; saveAdditional then adds the subclass data
        // to the same tag, which is returned.
        super.func_189515_b(tag);
        this.saveAdditional(tag);
        return tag;
    }
}
