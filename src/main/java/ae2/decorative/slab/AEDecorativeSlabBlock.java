/*
 * Base slab block whose states carry a one-value VARIANT property and, only when func_176552_j is
 * false, the field_176554_a half property. The constructor, func_180661_e, func_176203_a and
 * func_176201_c all follow that same split, so the default state, the state container and the
 * metadata agree; only the TOP half is encoded, as bit 8. Item-related overrides use itemBlock
 * when it is set and this block otherwise. setItemBlock lets a block created before its partner be
 * linked to it afterwards.
 */
package ae2.decorative.slab;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

public abstract class AEDecorativeSlabBlock extends BlockSlab {

    /**
     * Has a single value, so it uses no metadata bits and every state and stack maps to
     * Variant.DEFAULT.
     */
    public static final PropertyEnum<Variant> VARIANT = PropertyEnum.func_177709_a("variant", Variant.class);

    /**
     * May be null; func_180660_a and func_185473_a then fall back to this block.
     */
    private Block itemBlock;

    protected AEDecorativeSlabBlock(Material material, MapColor mapColor, Block itemBlock, float hardness, float resistance) {
        super(material, mapColor);
        this.itemBlock = itemBlock;
        this.func_149711_c(hardness);
        this.func_149752_b(resistance);
        this.func_149672_a(SoundType.field_185851_d);
        this.field_149783_u = true;
        // The half is set only when func_176552_j is false, because func_180661_e leaves
        // field_176554_a out of the container in the other case and setting a property the
        // container lacks would throw.
        IBlockState state = this.field_176227_L.func_177621_b().func_177226_a(VARIANT, Variant.DEFAULT);
        if (!this.func_176552_j()) {
            state = state.func_177226_a(field_176554_a, BlockSlab.EnumBlockHalf.BOTTOM);
        }
        this.func_180632_j(state);
    }

    public void setItemBlock(Block itemBlock) {
        this.itemBlock = itemBlock;
    }

    @Override
    public @NotNull String func_150002_b(final int meta) {
        // Every meta gives the same name, since DEFAULT is the only variant.
        return this.func_149739_a();
    }

    @Override
    public @NotNull IProperty<?> func_176551_l() {
        return VARIANT;
    }

    @Override
    public @NotNull Comparable<?> func_185674_a(final @NotNull ItemStack stack) {
        return Variant.DEFAULT;
    }

    @Override
    public int func_149745_a(final @NotNull Random random) {
        return this.func_176552_j() ? 2 : 1;
    }

    @Override
    public @NotNull Item func_180660_a(final @NotNull IBlockState state, final @NotNull Random rand, final int fortune) {
        return Item.func_150898_a(itemBlock == null ? this : itemBlock);
    }

    @Override
    public @NotNull ItemStack func_185473_a(@NotNull final World worldIn, @NotNull final BlockPos pos, @NotNull final IBlockState state) {
        return new ItemStack(itemBlock == null ? this : itemBlock);
    }

    @Override
    public @NotNull IBlockState func_176203_a(final int meta) {
        IBlockState state = this.func_176223_P().func_177226_a(VARIANT, Variant.DEFAULT);
        if (!this.func_176552_j()) {
            // Only bit 8 is read and all other bits are ignored, so func_176201_c writes back just
            // 0 or 8, for example TOP gives 8 and BOTTOM gives 0.
            state = state.func_177226_a(field_176554_a, (meta & 8) == 0 ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP);
        }
        return state;
    }

    @Override
    public int func_176201_c(final @NotNull IBlockState state) {
        int meta = 0;
        if (!this.func_176552_j() && state.func_177229_b(field_176554_a) == BlockSlab.EnumBlockHalf.TOP) meta |= 8;
        return meta;
    }

    @Override
    protected @NotNull BlockStateContainer func_180661_e() {
        return this.func_176552_j()
                ? new BlockStateContainer(this, VARIANT)
                : new BlockStateContainer(this, field_176554_a, VARIANT);
    }

    public enum Variant implements IStringSerializable {
        DEFAULT;

        @Override
        public @NotNull String func_176610_l() {
            return "default";
        }
    }
}
