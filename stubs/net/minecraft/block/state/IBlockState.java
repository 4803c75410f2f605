// Stand-in for Minecraft 1.12.2's IBlockState (host stand-in, written from the mod's calls): one
// combination of a block's property values. States are shared: asking for another value of a
// property returns that state of the same container.
package net.minecraft.block.state;

import java.util.Collection;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public interface IBlockState {
    /** getBlock */
    Block func_177230_c();

    /** getValue; throws when the block has no such property */
    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);

    /** withProperty; throws when the block has no such property or the value is not allowed */
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);

    /** getPropertyKeys */
    Collection<IProperty<?>> func_177227_a();

    /** getProperties */
    Map<IProperty<?>, Comparable<?>> func_177228_b();

    /** getActualState: the state as the block shows it at the position */
    default IBlockState func_185899_b(IBlockAccess world, BlockPos pos) {
        return this.func_177230_c().func_176221_a(this, world, pos);
    }

    /** getLightValue */
    default int func_185906_d() {
        return this.func_177230_c().func_149750_m(this);
    }
}
