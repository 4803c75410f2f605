package ae2.decorative.slab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Random;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemBlock;

import org.junit.jupiter.api.Test;

class AEDecorativeSlabBlockTest {
    private static AEDecorativeSlabBlock slab(boolean isDouble, AEDecorativeSlabBlock itemBlock) {
        return new AEDecorativeSlabBlock(Material.field_151576_e, MapColor.field_151677_p, itemBlock, 2.0F, 10.0F) {
            @Override
            public boolean func_176552_j() {
                return isDouble;
            }
        };
    }

    /** B9: the half slab keeps its half in bit 8; the double slab has no half and drops two halves. */
    @Test
    void halfAndDoubleSlabs() {
        var half = slab(false, null);
        var item = new ItemBlock(half);
        assertEquals(BlockSlab.EnumBlockHalf.BOTTOM, half.func_176223_P().func_177229_b(BlockSlab.field_176554_a));
        var top = half.func_176203_a(8);
        assertEquals(BlockSlab.EnumBlockHalf.TOP, top.func_177229_b(BlockSlab.field_176554_a));
        assertEquals(8, half.func_176201_c(top));
        assertEquals(0, half.func_176201_c(half.func_176203_a(7)));
        assertEquals(1, half.func_149745_a(new Random()));
        assertSame(item, half.func_180660_a(top, new Random(), 0));

        var full = slab(true, half);
        assertFalse(full.func_176223_P().func_177227_a().contains(BlockSlab.field_176554_a));
        assertEquals(0, full.func_176201_c(full.func_176203_a(8)));
        assertEquals(2, full.func_149745_a(new Random()));
        assertSame(item, full.func_180660_a(full.func_176223_P(), new Random(), 0));
        assertSame(item, full.func_185473_a(null, null, full.func_176223_P()).func_77973_b());
    }
}
