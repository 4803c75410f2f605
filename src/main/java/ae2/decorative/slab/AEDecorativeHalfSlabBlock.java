/*
 * The half form of a decorative slab. It gives the base class null for the half slab, since it is
 * one, and answers false from func_176552_j, unlike the double form.
 */
package ae2.decorative.slab;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;

/**
 * A decorative half slab, at the bottom or the top of its block; it drops itself.
 */
public class AEDecorativeHalfSlabBlock extends AEDecorativeSlabBlock {
    public AEDecorativeHalfSlabBlock(Material material, MapColor mapColor, float hardness, float resistance) {
        super(material, mapColor, null, hardness, resistance);
    }

    @Override
    public boolean func_176552_j() {
        return false;
    }
}
