/*
 * Registers a crafting CPU block as an opaque, full-size cube of the given material with two fixed
 * strength values; the block holds no state of its own.
 */
package ae2.block.crafting;

import ae2.block.AEBaseBlock;

import net.minecraft.block.material.Material;

/**
 * A block of a crafting CPU: the plain crafting unit, or a unit upgraded into an accelerator or a
 * storage block. Which upgrade turns a plain unit into this block is kept by
 * {@link ae2.core.registries.CraftingUnitTransformationRegistry}.
 */
public class CraftingUnitBlock extends AEBaseBlock {
    public CraftingUnitBlock() {
        super(Material.field_151573_f);
        this.func_149711_c(2.2F);
        this.func_149752_b(11.0F);
        this.setOpaque();
        this.setFullSize();
    }
}
