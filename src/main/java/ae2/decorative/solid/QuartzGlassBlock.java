/*
 * Sets up a quartz glass block with its material, a hardness of 0.3 and its sound, a full-size
 * shape, and the cutout render layer, so fully transparent texture pixels are dropped instead of
 * blended.
 */
package ae2.decorative.solid;

import ae2.block.AEBaseBlock;

import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.util.BlockRenderLayer;

/**
 * Glass made with quartz: a full block that light and the faces next to it show through.
 */
public class QuartzGlassBlock extends AEBaseBlock {
    public QuartzGlassBlock() {
        super(Material.field_151592_s);
        this.func_149711_c(0.3F);
        this.func_149672_a(SoundType.field_185853_f);
        // A full cube that is not opaque: neighbours keep their faces and light passes.
        this.setFullSize();
    }

    /** getRenderLayer: drawn with its clear parts cut out */
    @Override
    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.CUTOUT;
    }
}
