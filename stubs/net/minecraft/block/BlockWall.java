// Stand-in for Minecraft 1.12.2's BlockWall (host stand-in, written from the mod's calls): a wall
// made of a model block, joining the walls and full blocks beside it.
package net.minecraft.block;

import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockWall extends Block {
    /** UP: a post stands in the middle */
    public static final PropertyBool field_176256_a = PropertyBool.func_177716_a("up");
    /** NORTH */
    public static final PropertyBool field_176254_b = PropertyBool.func_177716_a("north");
    /** EAST */
    public static final PropertyBool field_176257_M = PropertyBool.func_177716_a("east");
    /** SOUTH */
    public static final PropertyBool field_176258_N = PropertyBool.func_177716_a("south");
    /** WEST */
    public static final PropertyBool field_176259_O = PropertyBool.func_177716_a("west");

    public BlockWall(Block modelBlock) {
        super(modelBlock.field_149764_J);
        this.func_149711_c(modelBlock.field_149782_v);
        this.func_149752_b(modelBlock.field_149781_w);
        this.func_149672_a(modelBlock.field_149762_H);
        this.func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a(field_176256_a, true)
                .func_177226_a(field_176254_b, false)
                .func_177226_a(field_176257_M, false)
                .func_177226_a(field_176258_N, false)
                .func_177226_a(field_176259_O, false));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // Minecraft's wall also has a variant property (normal or mossy), which its
        // getMetaFromState stores; with no variant here, the meta is always 0.
        return new BlockStateContainer(this, field_176256_a, field_176254_b, field_176257_M, field_176258_N,
                field_176259_O);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return 0;
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    /** Joins walls and full opaque blocks; the post is left out only on a straight run. */
    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        boolean north = this.joins(world, pos, EnumFacing.NORTH);
        boolean east = this.joins(world, pos, EnumFacing.EAST);
        boolean south = this.joins(world, pos, EnumFacing.SOUTH);
        boolean west = this.joins(world, pos, EnumFacing.WEST);
        // Minecraft also keeps the post on a straight run when the block above is not air; this
        // stub drops it whatever stands above.
        boolean straight = north && south && !east && !west || east && west && !north && !south;
        return state.func_177226_a(field_176256_a, !straight)
                .func_177226_a(field_176254_b, north)
                .func_177226_a(field_176257_M, east)
                .func_177226_a(field_176258_N, south)
                .func_177226_a(field_176259_O, west);
    }

    private boolean joins(IBlockAccess world, BlockPos pos, EnumFacing side) {
        IBlockState other = world.func_180495_p(pos.func_177972_a(side));
        return other.func_177230_c() instanceof BlockWall || other.func_177230_c().func_149662_c(other);
    }
}
