/*
 * Gives the mod's blocks two flags that subclasses set; they decide what the block reports about
 * hiding neighbours and filling its cube.
 */
package ae2.block;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

/**
 * The mod's blocks: whether the block is an opaque and a full cube is set by the subclass.
 */
public abstract class AEBaseBlock extends Block {
    /**
     * Both start false, so a subclass that calls neither setter is treated as neither opaque nor
     * full size.
     */
    private boolean opaque;
    private boolean fullSize;

    protected AEBaseBlock(Material material) {
        super(material);
    }

    /** The block hides the faces next to it and blocks light. */
    protected void setOpaque() {
        this.opaque = true;
    }

    /** The block fills its whole cube. */
    protected void setFullSize() {
        this.fullSize = true;
    }

    /** isOpaqueCube */
    @Override
    public boolean func_149662_c(IBlockState state) {
        return this.opaque;
    }

    /** isFullCube */
    @Override
    public boolean func_149686_d(IBlockState state) {
        return this.fullSize;
    }
}
