/*
 * Checks what using a crafting block item in the air does on the server. Only when sneaking, and
 * only for an upgraded block, is the held stack spent, and each block then gives back its upgrade
 * part and a plain crafting unit. Returned stacks fill the hand slot the stack left, then the main
 * inventory, and are dropped at the player when nothing can take them.
 */
package ae2.block.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;

import examplehost.ExampleHost;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;

import org.junit.jupiter.api.Test;

/** A sneaking use of an upgraded crafting block gives back its upgrade and plain units. */
class CraftingBlockItemTest {
    private static int count(Item item) {
        int count = 0;
        // Counts only the main inventory list. The main hand slot is part of it, as the count
        // after the split shows.
        for (var stack : ExampleHost.PLAYER.field_71071_by.field_70462_a) {
            count += stack.func_77973_b() == item ? stack.func_190916_E() : 0;
        }
        return count;
    }

    /** The player's use of the held item in the air, as the server handles it. */
    private static EnumActionResult use(EnumHand hand) {
        var player = ExampleHost.PLAYER;
        return player.field_71134_c.func_187250_a(player, ExampleHost.SERVER_WORLD, player.func_184586_b(hand), hand);
    }

    @Test
    void splitsOnlyUpgradedBlocksAndOnlyWhileSneaking() {
        // This class has no setup method, so the host starts here. The inventory is cleared before
        // and after the test, and sneaking is reset in finally, so a failed check leaves nothing
        // behind for other tests.
        ExampleHost.start();
        var player = ExampleHost.PLAYER;
        var world = ExampleHost.SERVER_WORLD;
        var inventory = player.field_71071_by;
        var accelerators = AEBlocks.CRAFTING_ACCELERATOR.stack(3);
        inventory.func_174888_l();
        try {
            player.func_184611_a(EnumHand.MAIN_HAND, accelerators);
            // Not sneaking: a plain use, which keeps the stack.
            assertEquals(EnumActionResult.PASS, use(EnumHand.MAIN_HAND));
            // A plain unit has nothing to give back.
            player.func_70095_a(true);
            player.func_184611_a(EnumHand.MAIN_HAND, AEBlocks.CRAFTING_UNIT.stack(2));
            assertEquals(EnumActionResult.PASS, use(EnumHand.MAIN_HAND));

            player.func_184611_a(EnumHand.MAIN_HAND, accelerators);
            // Three accelerators give three processors and three units, one of each per block.
            assertEquals(EnumActionResult.SUCCESS, use(EnumHand.MAIN_HAND));
            assertEquals(3, count(AEItems.ENGINEERING_PROCESSOR.asItem()));
            assertEquals(3, count(AEBlocks.CRAFTING_UNIT.asItem()));
            // The first returned stack went into the freed hand slot.
            assertEquals(AEItems.ENGINEERING_PROCESSOR.asItem(), player.func_184586_b(EnumHand.MAIN_HAND).func_77973_b());

            // With the main inventory full, both stacks are dropped at the player: the freed hand is
            // the off hand, which takes no returned items.
            for (int i = 0; i < inventory.field_70462_a.size(); i++) {
                // Every main slot holds a full stack of blank patterns, so nothing returned can be
                // stored.
                inventory.field_70462_a.set(i, new ItemStack(AEItems.BLANK_PATTERN.asItem(), 64));
            }
            player.func_184611_a(EnumHand.OFF_HAND, AEBlocks.CRAFTING_STORAGE_1K.stack(2));
            // Entities added after this count are the drops, in order: the 2 cell components
            // first, then the units. The off hand is empty afterwards because the whole stack was
            // spent.
            int before = world.field_72996_f.size();
            assertEquals(EnumActionResult.SUCCESS, use(EnumHand.OFF_HAND));
            var dropped = world.field_72996_f.subList(before, world.field_72996_f.size());
            assertEquals(2, dropped.size());
            var components = ((EntityItem) dropped.get(0)).func_92059_d();
            assertEquals(AEItems.CELL_COMPONENT_1K.asItem(), components.func_77973_b());
            assertEquals(2, components.func_190916_E());
            var units = ((EntityItem) dropped.get(1)).func_92059_d();
            assertEquals(AEBlocks.CRAFTING_UNIT.asItem(), units.func_77973_b());
            assertTrue(player.func_184586_b(EnumHand.OFF_HAND).func_190926_b());
        } finally {
            player.func_70095_a(false);
            inventory.func_174888_l();
        }
    }
}
