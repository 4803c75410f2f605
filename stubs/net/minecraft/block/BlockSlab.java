// Stand-in for Minecraft 1.12.2's BlockSlab (host stand-in, written from the mod's calls): a half
// block; a double slab is a full block with no half property.
package net.minecraft.block;

import java.util.Locale;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class BlockSlab extends Block {
    /** HALF */
    public static final PropertyEnum<EnumBlockHalf> field_176554_a = PropertyEnum.func_177709_a("half", EnumBlockHalf.class);

    public BlockSlab(Material material, MapColor mapColor) {
        // Only hands on the material and colour; Minecraft's slab constructor also sets fullBlock
        // from isDouble and a light opacity of 255.
        super(material, mapColor);
    }

    /** isDouble */
    public abstract boolean func_176552_j();

    /** getTranslationKey for an item's metadata */
    public abstract String func_150002_b(int meta);

    /** getVariantProperty */
    public abstract IProperty<?> func_176551_l();

    /** getTypeForItem */
    public abstract Comparable<?> func_185674_a(ItemStack stack);

    /** getStateForPlacement: a half slab goes on top when placed under a block or high on a side */
    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer) {
        IBlockState state = super.func_180642_a(world, pos, facing, hitX, hitY, hitZ, meta, placer);
        if (this.func_176552_j()) {
            return state;
        }
        boolean top = facing == EnumFacing.DOWN || facing != EnumFacing.UP && hitY > 0.5F;
        return state.func_177226_a(field_176554_a, top ? EnumBlockHalf.TOP : EnumBlockHalf.BOTTOM);
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return this.func_176552_j();
    }

    public enum EnumBlockHalf implements IStringSerializable {
        TOP,
        BOTTOM;

        @Override
        public String func_176610_l() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
