/*
 * Sets up the debug block with its material, an opaque full-size shape and the TileRecipeTest tile
 * type; the block adds nothing beyond this setup.
 */
package ae2.debug;

import ae2.block.AEBaseTileBlock;

import net.minecraft.block.material.Material;

/**
 * The debug block whose tile offers a pattern for every registered recipe to its grid.
 */
public final class RecipeTestBlock extends AEBaseTileBlock<TileRecipeTest> {
    public RecipeTestBlock() {
        super(Material.field_151573_f);
        this.setOpaque();
        this.setFullSize();
        this.setTileEntity(TileRecipeTest.class);
    }
}
