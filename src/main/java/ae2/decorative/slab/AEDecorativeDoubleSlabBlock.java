/*
 * The double form of a decorative slab. It passes its half slab on to the shared base class and
 * answers true from func_176552_j, while the half slab passes null and answers false.
 */
package ae2.decorative.slab;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;

/**
 * Two decorative half slabs in one block; it drops the two halves it was made of.
 */
public class AEDecorativeDoubleSlabBlock extends AEDecorativeSlabBlock {
    public AEDecorativeDoubleSlabBlock(Material material, MapColor mapColor, Block halfSlab, float hardness,
            float resistance) {
        super(material, mapColor, halfSlab, hardness, resistance);
    }

    @Override
    public boolean func_176552_j() {
        return true;
    }
}
