// Stand-in for Minecraft 1.12.2's BlockAir (host stand-in): the empty block of every unset position.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

public class BlockAir extends Block {
    public BlockAir() {
        super(Material.field_151579_a);
        this.func_149663_c("air");
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }
}
