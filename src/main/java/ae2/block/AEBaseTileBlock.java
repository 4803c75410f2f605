/*
 * Ties a block to one tile class and lets the tile, not the metadata, decide how the block is
 * turned and shown. The subclass sets the tile class. getTileEntity finds the block's tile in the
 * world, createTileEntity makes new tiles by reflection, and getActualState lets the tile shape
 * the state. On placement, an orientation is written into the tile. Subclasses change behaviour by
 * overriding getOrientationStrategy and updateBlockStateFromTileEntity.
 */
package ae2.block;

import ae2.api.orientation.IOrientationStrategy;
import ae2.api.orientation.OrientationStrategies;
import ae2.tile.AEBaseTile;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.jetbrains.annotations.Nullable;

/**
 * A block with a tile of one class. The orientation lives in the tile, not in the metadata, so
 * subclasses are free to use the metadata for their own properties.
 */
public abstract class AEBaseTileBlock<T extends AEBaseTile> extends AEBaseBlock {
    /**
     * Null until setTileEntity runs; while it is null the block reports no tile and getTileEntity
     * always gives null.
     */
    private Class<T> tileClass;

    protected AEBaseTileBlock(Material material) {
        super(material);
    }

    protected void setTileEntity(Class<T> tileClass) {
        this.tileClass = tileClass;
    }

    public Class<T> getTileEntityClass() {
        return this.tileClass;
    }

    /** The orientations the block may take; blocks that do not turn keep the default. */
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.none();
    }

    /** The block's tile at the position, or null when there is none of this block's class. */
    @Nullable
    public T getTileEntity(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // isInstance is false for null, so an empty position or a tile of another class gives null
        // instead of a failing cast.
        return this.tileClass != null && this.tileClass.isInstance(tile) ? this.tileClass.cast(tile) : null;
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return this.tileClass != null;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        try {
            // Needs a no-argument constructor on the tile class that reflection can reach.
            return this.tileClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing constructor or one that throws, becomes an
            // unchecked exception naming the class.
            throw new IllegalStateException("Cannot create tile " + this.tileClass.getName(), e);
        }
    }

    /** createBlockState with the given properties, for subclasses that have some. */
    protected BlockStateContainer createBlockState(IProperty<?>... properties) {
        return new BlockStateContainer(this, properties);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // Goes through the overload, so a subclass that overrides it with its own properties
        // changes what the block state holds.
        return this.createBlockState(new IProperty<?>[0]);
    }

    /**
     * getMetaFromState: the base keeps nothing in the metadata (the orientation lives in the
     * tile), so subclasses may use all of it or add their bits to this 0.
     */
    @Override
    public int func_176201_c(IBlockState state) {
        return 0;
    }

    /** getStateFromMeta: the default state, whatever bits a subclass keeps in the metadata. */
    @Override
    public IBlockState func_176203_a(int meta) {
        // Every metadata value maps to the default state, matching getMetaFromState's 0.
        return this.func_176223_P();
    }

    /** The state as the tile shows it, for blocks whose state follows the tile. */
    protected IBlockState updateBlockStateFromTileEntity(IBlockState current, T tile) {
        return current;
    }

    /** getActualState */
    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        T tile = this.getTileEntity(world, pos);
        // With no matching tile, the stored state comes back unchanged.
        return tile == null ? state : this.updateBlockStateFromTileEntity(state, tile);
    }

    /**
     * onBlockPlacedBy: the block's front faces the placer, as far as its orientation strategy
     * allows; a block facing up or down has its top towards where the placer looks.
     */
    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        T tile = this.getTileEntity(world, pos);
        // A position without this block's tile is left without an orientation.
        if (tile != null) {
            EnumFacing front = EnumFacing.func_190914_a(pos, placer);
            // A vertical front cannot also supply the top, since both would lie on one axis, so
            // the placer's horizontal heading stands in for it.
            EnumFacing up = front.func_96559_d() != 0 ? EnumFacing.func_176733_a(placer.field_70177_z) : EnumFacing.UP;
            // The strategy has the last word: it receives the wanted front and top, and its result
            // is what the tile keeps.
            tile.setOrientation(this.getOrientationStrategy().getOrientation(front, up));
        }
    }
}
