/*
 * Tests of how TooltipProviderRegistry picks and orders its providers. Body providers are
 * registered through bodyRegistration() and data providers through commonRegistration(). Each test
 * calls sort() once its registrations are done and before it builds or collects anything. JUnit
 * makes a new test instance per method, so every test starts from an empty registry. The build
 * helper reuses the one LineTooltipBuilder and resets it before each call.
 */
package ae2.integration.modules.igtooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.integrations.igtooltip.BlockTooltipTarget;
import ae2.api.integrations.igtooltip.LineTooltipBuilder;
import ae2.api.integrations.igtooltip.TooltipContext;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Which providers run for a looked-at thing, and in which order. */
class TooltipProviderRegistryTest {
    private static final ResourceLocation ID = new ResourceLocation("ae2", "test");
    /**
     * PLAIN is an exact Block, so a provider keyed to SpecialBlock must not match it, while
     * providers keyed to Block.class match both.
     */
    private static final Block PLAIN = new Block(Material.field_151576_e);
    private static final Block SPECIAL = new SpecialBlock();

    private final TooltipProviderRegistry registry = new TooltipProviderRegistry();
    private final LineTooltipBuilder builder = new LineTooltipBuilder();

    private List<String> build(Block block, TileEntity tile) {
        // The builder is shared across calls within a test, so without this clear each result
        // would also hold the lines of earlier calls.
        this.builder.lines.clear();
        // World and position are null; matching here depends only on the block's default state and
        // the tile, which may be null.
        var target = new BlockTooltipTarget(null, null, block.func_176223_P(), tile);
        registry.buildBlockBody(target, new TooltipContext(new NBTTagCompound(), null, null), builder);
        // Copied so the caller's list does not change when the next call clears the builder.
        return List.copyOf(this.builder.lines);
    }

    @Test
    void lowerPrioritiesRunFirstAndEqualOnesKeepRegistrationOrder() {
        var bodies = registry.bodyRegistration();
        bodies.addBlockBody(Block.class, ID, (t, c, b) -> b.addLine("late"), 2000);
        // No priority is given, and the expected order puts this line between the 500 and 2000
        // entries.
        bodies.addBlockBody(Block.class, ID, (t, c, b) -> b.addLine("default"));
        bodies.addBlockBody(Block.class, ID, (t, c, b) -> b.addLine("early a"), 500);
        bodies.addBlockBody(Block.class, ID, (t, c, b) -> b.addLine("early b"), 500);
        // Sorting comes after every add and before any build, the order all these tests keep.
        registry.sort();
        assertEquals(List.of("early a", "early b", "default", "late"), build(PLAIN, null));
    }

    @Test
    void aBlockEntityBodyNeedsBothTheTileClassAndTheBlockClass() {
        var bodies = registry.bodyRegistration();
        bodies.addBlockEntityBody(TileA.class, SpecialBlock.class, ID, (tile, c, b) -> b.addLine("both"));
        bodies.addBlockBody(SpecialBlock.class, ID, (t, c, b) -> b.addLine("block"));
        registry.sort();
        // With SpecialBlock and TileA, the block-entity body and the block body both run.
        assertEquals(List.of("both", "block"), build(SPECIAL, new TileA()));
        // TileA alone is not enough: PLAIN is not a SpecialBlock, so neither body runs.
        assertEquals(List.of(), build(PLAIN, new TileA()));
        assertEquals(List.of("block"), build(SPECIAL, new TileB()));
        // With no tile at all, only the block-keyed body is left.
        assertEquals(List.of("block"), build(SPECIAL, null));
    }

    @Test
    void dataProvidersMatchByClassAndWriteOneTagInPriorityOrder() {
        var common = registry.commonRegistration();
        common.addBlockData(ID, SpecialBlock.class, (p, t, data) -> data.func_74778_a("k", "block"), 10);
        // Block entity data always has priority 1000, so it overwrites the earlier block data.
        common.addBlockEntityData(ID, TileA.class, (p, tile, data) -> data.func_74778_a("k", "tile"));
        common.addBlockData(ID, SpecialBlock.class, (p, t, data) -> data.func_74778_a("last", "x"), 2000);
        common.addEntityData(ID, EntityA.class, (p, e, data) -> data.func_74757_a("entity", true));
        registry.sort();

        var tag = new NBTTagCompound();
        // The player is null; the target pairs SPECIAL with TileA, so both SpecialBlock providers
        // and the TileA provider apply.
        registry.collectBlockData(null, new BlockTooltipTarget(null, null, SPECIAL.func_176223_P(), new TileA()), tag);
        assertEquals("tile", tag.func_74779_i("k"));
        assertEquals("x", tag.func_74779_i("last"));

        var other = new NBTTagCompound();
        // An anonymous Entity subclass is not an EntityA, so the EntityA provider must not write
        // its key.
        registry.collectEntityData(null, new Entity(null) {
        }, other);
        assertFalse(other.func_74764_b("entity"));
        registry.collectEntityData(null, new EntityA(), other);
        assertTrue(other.func_74767_n("entity"));

        // The types are kept once each, in first-registration order, and later registrations show through.
        var types = registry.blockDataTypes();
        assertEquals(List.of(SpecialBlock.class, TileA.class), List.copyOf(types));
        // Registered after sort() and after the view was taken, to show the view reflects it.
        common.addBlockEntityData(ID, TileB.class, (p, tile, data) -> {
        });
        assertEquals(List.of(SpecialBlock.class, TileA.class, TileB.class), List.copyOf(types));
    }

    /**
     * A subclass exists only so that class-based matching can tell it apart from PLAIN.
     */
    private static final class SpecialBlock extends Block {
        SpecialBlock() {
            super(Material.field_151576_e);
        }
    }

    private static final class TileA extends TileEntity {
    }

    /**
     * A tile type that matches no provider, used as a near miss beside TileA.
     */
    private static final class TileB extends TileEntity {
    }

    private static final class EntityA extends Entity {
        EntityA() {
            super(null);
        }
    }
}
