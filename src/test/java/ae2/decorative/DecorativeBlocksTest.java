/*
 * Checks the decorative blocks against the host's server and client worlds. The lamp check places
 * a quartz lamp and reads its light level from the client world. It then drives display ticks on
 * each world under two particle settings and counts the sparkles. The slab and wall check looks up
 * the registered blocks and items and round-trips slab states through their metadata. It then
 * places two half slabs by right clicks until they form a double slab, and sets two walls in a row
 * to see them join.
 */
package ae2.decorative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.client.render.effects.VibrantFX;
import ae2.core.definitions.AEBlocks;

import examplehost.ExampleHost;

import java.util.Random;

import net.minecraft.block.BlockSlab;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemSlab;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

class DecorativeBlocksTest {
    /** The lamp is fully lit, and sparkles on the client as the particle setting allows. */
    @Test
    void quartzLampLightsAndSparkles() {
        ExampleHost.start();
        var pos = new BlockPos(400, 80, 400);
        ExampleHost.SERVER_WORLD.func_175656_a(pos, AEBlocks.QUARTZ_LAMP.block().func_176223_P());
        // The level 15 is read from the client world right after the server placed the lamp.
        assertEquals(15, ExampleHost.CLIENT_WORLD.func_180495_p(pos).func_185906_d());

        var mc = Minecraft.func_71410_x();
        var particles = mc.field_71452_i.particles();
        // The particle list is shared client state, so it is emptied first to count only what the
        // display ticks below add.
        particles.clear();
        // With the setting at 2 the display tick must add nothing; at 0 below it adds exactly one
        // particle.
        mc.field_71474_y.field_74362_aa = 2;
        ExampleHost.CLIENT_WORLD.func_73029_E(400, 80, 400);
        assertTrue(particles.isEmpty());
        mc.field_71474_y.field_74362_aa = 0;
        ExampleHost.CLIENT_WORLD.func_73029_E(400, 80, 400);
        assertEquals(1, particles.size());
        var position = assertInstanceOf(VibrantFX.class, particles.getFirst()).position();
        // Flooring each coordinate of the sparkle's position must give back the lamp's own block,
        // so the particle starts inside it.
        assertEquals(pos, new BlockPos((int) Math.floor(position[0]), (int) Math.floor(position[1]),
                (int) Math.floor(position[2])));
        // The server world has no display tick.
        ExampleHost.SERVER_WORLD.func_73029_E(400, 80, 400);
        // The count stays at 1 after the server world's call.
        assertEquals(1, particles.size());
    }

    /** The slabs and the wall are registered; the half slab keeps its half in bit 8 and its item knows the double slab. */
    @Test
    void slabsAndWallAreRegistered() {
        ExampleHost.start();
        var half = AEBlocks.SKY_STONE_SLAB.block();
        var full = AEBlocks.SKY_STONE_DOUBLE_SLAB.block();
        var item = Item.func_150898_a(half);
        assertSame(half, ForgeRegistries.BLOCKS.getValue(AEBlocks.SKY_STONE_SLAB.id()));
        assertSame(full, ForgeRegistries.BLOCKS.getValue(AEBlocks.SKY_STONE_DOUBLE_SLAB.id()));
        assertInstanceOf(ItemSlab.class, ForgeRegistries.ITEMS.getValue(AEBlocks.SKY_STONE_SLAB.id()));
        assertNull(ForgeRegistries.ITEMS.getValue(AEBlocks.SKY_STONE_DOUBLE_SLAB.id()));
        // Metadata 8 maps to the top half and back to 8. Metadata 7 has bit 8 clear, so it reads
        // as a bottom half and writes back as 0, showing the lower bits are dropped.
        var top = half.func_176203_a(8);
        assertEquals(BlockSlab.EnumBlockHalf.TOP, top.func_177229_b(BlockSlab.field_176554_a));
        assertEquals(8, half.func_176201_c(top));
        assertEquals(0, half.func_176201_c(half.func_176203_a(7)));
        // A half slab drops one of its own item, whichever half it is.
        assertEquals(1, half.func_149745_a(new Random()));
        assertSame(item, half.func_180660_a(top, new Random(), 0));
        // The double slab has no half, drops two halves and picks as one.
        assertFalse(full.func_176223_P().func_177227_a().contains(BlockSlab.field_176554_a));
        // With no half property, even metadata 8 writes back as 0.
        assertEquals(0, full.func_176201_c(full.func_176203_a(8)));
        assertSame(item, full.func_180660_a(full.func_176223_P(), new Random(), 0));
        assertEquals(2, full.func_149745_a(new Random()));
        assertSame(item, full.func_185473_a(null, null, full.func_176223_P()).func_77973_b());

        // A player places a half slab, then a second one onto its top: the double slab.
        var world = ExampleHost.SERVER_WORLD;
        var player = ExampleHost.PLAYER;
        var pos = new BlockPos(402, 80, 400);
        player.func_184611_a(EnumHand.MAIN_HAND, AEBlocks.SKY_STONE_SLAB.stack(2));
        // The first click places a bottom half. The second, at 0.5, lands on that half's top and
        // merges into the double slab, using up both items of the stack of 2.
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(pos, 0.0F));
        assertEquals(BlockSlab.EnumBlockHalf.BOTTOM, world.func_180495_p(pos).func_177229_b(BlockSlab.field_176554_a));
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(pos, 0.5F));
        assertSame(full, world.func_180495_p(pos).func_177230_c());
        assertTrue(player.func_184586_b(EnumHand.MAIN_HAND).func_190926_b());

        var wall = AEBlocks.SKY_STONE_WALL.block();
        assertSame(wall, ForgeRegistries.BLOCKS.getValue(AEBlocks.SKY_STONE_WALL.id()));
        world.func_175656_a(pos.func_177982_a(0, 0, 1), wall.func_176223_P());
        world.func_175656_a(pos.func_177982_a(0, 0, 2), wall.func_176223_P());
        // The wall at z+1 sits between the double slab and the second wall. Its state, derived
        // with the world, must report the side tied to field_176258_N as joined.
        var joined = world.func_180495_p(pos.func_177982_a(0, 0, 1)).func_185899_b(world, pos.func_177982_a(0, 0, 1));
        assertTrue(joined.func_177229_b(net.minecraft.block.BlockWall.field_176258_N));
    }
}
