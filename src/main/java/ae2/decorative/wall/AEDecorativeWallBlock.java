/*
 * Wall block shaped after a given model block, with its own hardness and resistance, that lists a
 * single stack of itself in creative tabs.
 */
package ae2.decorative.wall;

import net.minecraft.block.Block;
import net.minecraft.block.BlockWall;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

import org.jetbrains.annotations.NotNull;

public class AEDecorativeWallBlock extends BlockWall {
    public AEDecorativeWallBlock(Block modelBlock, float hardness, float resistance) {
        super(modelBlock);
        this.func_149711_c(hardness);
        this.func_149752_b(resistance);
        this.field_149783_u = true; // useNeighborBrightness
    }

    @Override
    public void func_149666_a(final @NotNull CreativeTabs itemIn, final NonNullList<ItemStack> items) {
        // itemIn is not checked; one stack of this block is added on every call.
        items.add(new ItemStack(this));
    }
}
