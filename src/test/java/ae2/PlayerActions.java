/*
 * Drives the example host's player through the server-side interaction manager, so tests take the
 * same right-click path a real click does. place puts the block's item in the main hand,
 * right-clicks the position and asserts that the block now stands there and the hand is empty.
 */
package ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.core.definitions.BlockDefinition;

import examplehost.ExampleHost;

import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;

/** The tests' player on the example host, acting as the host's server handles it. */
public final class PlayerActions {
    private PlayerActions() {
    }

    /** A right-click with the main hand on the block's top face, at the given height on it. */
    public static EnumActionResult rightClick(BlockPos pos, float hitY) {
        var player = ExampleHost.PLAYER;
        // The hit coordinates are relative to the block: x and z at 0.5 put the click at the
        // centre of the face, and hitY sets its height.
        return player.field_71134_c.func_187251_a(player, ExampleHost.SERVER_WORLD,
                player.func_184586_b(EnumHand.MAIN_HAND), EnumHand.MAIN_HAND, pos, EnumFacing.UP, 0.5F, hitY, 0.5F);
    }

    public static EnumActionResult rightClick(BlockPos pos) {
        return rightClick(pos, 1.0F);
    }

    /** The player places the block from its item into the empty position. */
    public static BlockPos place(BlockDefinition<?> definition, BlockPos pos) {
        ExampleHost.PLAYER.func_184611_a(EnumHand.MAIN_HAND, definition.stack());
        assertEquals(EnumActionResult.SUCCESS, rightClick(pos));
        assertSame(definition.block(), ExampleHost.SERVER_WORLD.func_180495_p(pos).func_177230_c());
        // An empty hand shows that placing used up the held stack.
        assertTrue(ExampleHost.PLAYER.func_184586_b(EnumHand.MAIN_HAND).func_190926_b());
        return pos;
    }
}
