/*
 * Drives machine blocks on a started ExampleHost, which has a server world, a client world and a
 * player, and places each test's block at its own x along one row. placeAndOpen checks a property
 * the tile supplies on both worlds and opens the machine's screen with a right-click. click works
 * that screen through LWJGL's queued mouse events followed by mc.func_71407_l. The tests then
 * cover how the properties pack into metadata, redstone sensing through the tile's saved tag,
 * which items the pattern slots take, finding neighbours to push to, and the wrench's turns of the
 * push direction.
 */
package ae2.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.block.crafting.MolecularAssemblerBlock;
import ae2.block.crafting.PatternProviderBlock;
import ae2.block.crafting.PushDirection;
import ae2.block.crafting.RequesterBlock;
import ae2.block.spatial.SpatialAnchorBlock;
import ae2.block.spatial.SpatialIOPortBlock;
import ae2.block.storage.IOPortBlock;
import ae2.client.gui.implementations.GuiMachine;
import ae2.container.GuiIds;
import ae2.container.implementations.ContainerMachine;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.core.definitions.BlockDefinition;
import ae2.tile.crafting.TilePatternProvider;

import examplehost.ExampleHost;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The machine blocks on the host, their state from the tile, metadata and screens. */
class MachineBlocksTest {
    /** A lever that is always on. */
    private static final Block REDSTONE_SOURCE = new Block(Material.field_151576_e) {
        // Gives 15, the strongest redstone signal, for any side, so a machine beside it is powered
        // whichever face it checks.
        @Override
        public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
            return 15;
        }
    };

    @BeforeAll
    static void start() {
        // All tests share one started host, with its two worlds and its player, so each places its
        // block at a different x.
        ExampleHost.start();
    }

    private static BlockPos place(BlockDefinition<?> definition, int x) {
        // Only x changes between tests, in steps of two, so a block set beside one machine never
        // takes another test's spot.
        return PlayerActions.place(definition, new BlockPos(x, 80, 300));
    }

    /**
     * Places the block, checks that both sides show the tile's state in the given property, and
     * right-clicks it with an empty hand: the server's open container and the client's screen are
     * the key's.
     */
    private static BlockPos placeAndOpen(BlockDefinition<?> definition, IProperty<Boolean> shown, GuiIds.GuiKey key,
            int x) {
        var pos = place(definition, x);
        for (var world : new IBlockAccess[] {ExampleHost.SERVER_WORLD, ExampleHost.CLIENT_WORLD}) {
            // Both the server and the client world must show the property true, so the tile's
            // state reached the client.
            assertTrue(world.func_180495_p(pos).func_185899_b(world, pos).func_177229_b(shown));
        }
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(pos));
        // On the server, the open container must carry this key and hold the very tile at the
        // position. The client player's container must carry the same key under a GuiMachine
        // screen.
        var container = assertInstanceOf(ContainerMachine.class, ExampleHost.PLAYER.field_71070_bA);
        assertEquals(key, container.getGuiKey());
        assertSame(ExampleHost.SERVER_WORLD.func_175625_s(pos), container.getMachine());
        var screen = assertInstanceOf(GuiMachine.class, Minecraft.func_71410_x().field_71462_r);
        assertEquals(key, ((ContainerMachine) ExampleHost.CLIENT_PLAYER.field_71070_bA).getGuiKey());
        assertFalse(screen.getTitle().startsWith("tile."));
        ExampleHost.PLAYER.func_71053_j();
        return pos;
    }

    /** A left press and release at the middle of the container's slot, through the host's mouse. */
    private static void click(GuiMachine screen, int slot, boolean shift) {
        var mc = Minecraft.func_71410_x();
        var at = screen.field_147002_h.func_75139_a(slot);
        // Slot positions are relative to the screen's left and top in scaled units, and 8 more
        // reaches the slot's middle. The sum is scaled by mc.field_71443_c over the screen's
        // width, so with a left of 100, a slot x of 8 and a ratio of 2, x is (100 + 8 + 8) * 2 =
        // 232. For y the point is measured from the bottom, as LWJGL's mouse counts upward, then
        // scaled the same way by height.
        int x = (screen.getGuiLeft() + at.field_75223_e + 8) * mc.field_71443_c / screen.field_146294_l;
        int y = (screen.field_146295_m - screen.getGuiTop() - at.field_75221_f - 8) * mc.field_71440_d / screen.field_146295_m;
        // Shift is held across both events and the following call so the click is read as a
        // shift-click, then released so later clicks are plain.
        Keyboard.setKeyDown(Keyboard.KEY_LSHIFT, shift);
        Mouse.addEvent(x, y, 0, true, 0);
        Mouse.addEvent(x, y, 0, false, 0);
        mc.func_71407_l();
        Keyboard.setKeyDown(Keyboard.KEY_LSHIFT, false);
    }

    @Test
    void molecularAssemblerShowsItsPowerAndOpens() {
        placeAndOpen(AEBlocks.MOLECULAR_ASSEMBLER, MolecularAssemblerBlock.POWERED, GuiIds.GuiKey.MOLECULAR_ASSEMBLER,
                300);
        var block = AEBlocks.MOLECULAR_ASSEMBLER.block();
        var powered = block.func_176223_P().func_177226_a(MolecularAssemblerBlock.POWERED, true);
        // Powered packs to metadata 1, and metadata 5, which shares its low bit, reads back
        // powered.
        assertEquals(1, block.func_176201_c(powered));
        assertTrue(block.func_176203_a(5).func_177229_b(MolecularAssemblerBlock.POWERED));
    }

    @Test
    void requesterShowsItsActivityAndOpens() {
        placeAndOpen(AEBlocks.REQUESTER, RequesterBlock.ACTIVE, GuiIds.GuiKey.REQUESTER, 302);
        var block = AEBlocks.REQUESTER.block();
        assertEquals(1, block.func_176201_c(block.func_176223_P().func_177226_a(RequesterBlock.ACTIVE, true)));
    }

    @Test
    void spatialAnchorShowsItsActivityButDoesNotStoreIt() {
        placeAndOpen(AEBlocks.SPATIAL_ANCHOR, SpatialAnchorBlock.POWERED, GuiIds.GuiKey.SPATIAL_ANCHOR, 304);
        var block = AEBlocks.SPATIAL_ANCHOR.block();
        var powered = block.func_176223_P().func_177226_a(SpatialAnchorBlock.POWERED, true);
        // The powered state's metadata reads back unpowered, so the anchor's power is not kept in
        // metadata.
        assertFalse(block.func_176203_a(block.func_176201_c(powered)).func_177229_b(SpatialAnchorBlock.POWERED));
    }

    /** The ports keep their power in bit 8 and read a redstone signal put next to them. */
    @Test
    void portsKeepPowerInBitEightAndHearRedstone() {
        var spatial = placeAndOpen(AEBlocks.SPATIAL_IO_PORT, SpatialIOPortBlock.POWERED,
                GuiIds.GuiKey.SPATIAL_IO_PORT, 306);
        var io = placeAndOpen(AEBlocks.IO_PORT, IOPortBlock.POWERED, GuiIds.GuiKey.IO_PORT, 308);
        for (var pos : new BlockPos[] {spatial, io}) {
            var world = ExampleHost.SERVER_WORLD;
            var block = world.func_180495_p(pos).func_177230_c();
            var state = world.func_180495_p(pos);
            // One loop serves both ports, so the property to read is chosen by which block stands
            // there.
            var property = block == AEBlocks.IO_PORT.block() ? IOPortBlock.POWERED : SpatialIOPortBlock.POWERED;
            // True packs to 8 and false to 0 from the placed state. 13, that is 8 + 5, reads
            // powered and 5 does not, so the lower bits do not decide it.
            assertEquals(8, block.func_176201_c(state.func_177226_a(property, true)));
            assertEquals(0, block.func_176201_c(state.func_177226_a(property, false)));
            assertTrue(block.func_176203_a(13).func_177229_b(property));
            assertFalse(block.func_176203_a(5).func_177229_b(property));

            world.func_175656_a(pos.func_177972_a(EnumFacing.UP), REDSTONE_SOURCE.func_176223_P());
            // The tile's saved tag shows redstonePowered while the source sits above and false
            // once it is removed, so neighbour changes reach the tile in both directions.
            var saved = world.func_175625_s(pos).func_189515_b(new NBTTagCompound());
            assertTrue(saved.func_74767_n("redstonePowered"));
            world.func_175698_g(pos.func_177972_a(EnumFacing.UP));
            saved = world.func_175625_s(pos).func_189515_b(new NBTTagCompound());
            assertFalse(saved.func_74767_n("redstonePowered"));
        }
    }

    /** The provider opens with its pattern slots, hears its neighbours and turns under a wrench. */
    @Test
    void patternProviderOpensHearsNeighboursAndTurns() {
        var world = ExampleHost.SERVER_WORLD;
        var pos = place(AEBlocks.PATTERN_PROVIDER, 310);
        var tile = (TilePatternProvider) world.func_175625_s(pos);
        var inventory = ExampleHost.PLAYER.field_71071_by;
        // A processing pattern from one 1k cell component to one engineering processor. The
        // storage cell and the blank pattern are put beside it as items the pattern slots should
        // refuse.
        var pattern = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(AEItems.CELL_COMPONENT_1K.asItem()), 1)),
                List.of(new GenericStack(AEItemKey.of(AEItems.ENGINEERING_PROCESSOR.asItem()), 1)), "");
        inventory.func_70299_a(0, AEItems.STORAGE_CELL.stack());
        inventory.func_70299_a(1, AEItems.BLANK_PATTERN.stack());
        inventory.func_70299_a(2, pattern.func_77946_l());
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(pos));
        var container = assertInstanceOf(ContainerMachine.class, ExampleHost.PLAYER.field_71070_bA);
        assertEquals(GuiIds.GuiKey.PATTERN_PROVIDER, container.getGuiKey());
        // The provider's pattern slots come first and the player's 36 after them, so index
        // PATTERN_SLOTS is the first hotbar slot, which the clicks below rely on.
        assertEquals(TilePatternProvider.PATTERN_SLOTS + 36, container.field_75151_b.size());
        // No slot lies under another one on the screen.
        assertEquals(container.field_75151_b.size(), container.field_75151_b.stream()
                .map(slot -> slot.field_75223_e + "," + slot.field_75221_f).distinct().count());
        var screen = assertInstanceOf(GuiMachine.class, Minecraft.func_71410_x().field_71462_r);

        // The pattern slots take encoded patterns only: the cell stays on the cursor, the blank
        // pattern in the hotbar; the encoded pattern goes in.
        int hotbar = TilePatternProvider.PATTERN_SLOTS;
        // The cell is picked up from the hotbar and offered to pattern slot 0, where it is refused
        // and stays on the cursor. The next click puts it back.
        click(screen, hotbar, false);
        click(screen, 0, false);
        assertTrue(ItemStack.func_77989_b(AEItems.STORAGE_CELL.stack(), inventory.func_70445_o()));
        click(screen, hotbar, false);
        // A shift-click sends the blank pattern nowhere: it stays in hotbar slot 1, and pattern
        // slot 0 stays empty.
        click(screen, hotbar + 1, true);
        assertTrue(ItemStack.func_77989_b(AEItems.BLANK_PATTERN.stack(), inventory.func_70301_a(1)));
        assertTrue(tile.getTerminalPatternInventory().getStackInSlot(0).func_190926_b());
        // The encoded pattern, shift-clicked, lands in the first pattern slot, equal to the
        // encoded stack.
        click(screen, hotbar + 2, true);
        assertTrue(ItemStack.func_77989_b(pattern, tile.getTerminalPatternInventory().getStackInSlot(0)));
        ExampleHost.PLAYER.func_71053_j();
        inventory.func_174888_l();

        // A machine placed beside the provider is found, once the neighbour change reached it.
        assertTrue(tile.getLogic().getTargets().isEmpty());
        var machine = pos.func_177972_a(EnumFacing.EAST);
        // Setting the assembler to the east must reach the provider as a neighbour change, after
        // which the target list holds exactly that new tile.
        world.func_175656_a(machine, AEBlocks.MOLECULAR_ASSEMBLER.block().func_176223_P());
        assertEquals(List.of(world.func_175625_s(machine)), tile.getLogic().getTargets());
        // Pushing to the assembler, the provider runs crafting patterns.
        assertTrue(tile.isAssemblerPatternContainer());
        world.func_175656_a(pos.func_177972_a(EnumFacing.DOWN), REDSTONE_SOURCE.func_176223_P());
        assertTrue(tile.getLogic().isRedstonePowered());

        // A wrench click on the top face: from ALL the push goes the other way, down, so the
        // machine to the east is no longer pushed to.
        var wrench = new Item();
        // The held item gets level 0 for the "wrench" tool class. With it the right-click turns
        // the block, and the open container stays the player's own field_71069_bz, so no screen
        // opened.
        wrench.setHarvestLevel("wrench", 0);
        ExampleHost.PLAYER.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(wrench));
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(pos));
        assertSame(ExampleHost.PLAYER.field_71069_bz, ExampleHost.PLAYER.field_71070_bA);
        assertEquals(PushDirection.DOWN, world.func_180495_p(pos).func_177229_b(PatternProviderBlock.PUSH_DIRECTION));
        // The client world shows the same push direction, so the change was sent to it.
        assertEquals(PushDirection.DOWN, ExampleHost.CLIENT_WORLD.func_180495_p(pos)
                .func_177229_b(PatternProviderBlock.PUSH_DIRECTION));
        // Pushing only down, the provider drops the eastern assembler as a target and no longer
        // counts as an assembler pattern container.
        assertTrue(tile.getLogic().getTargets().isEmpty());
        assertFalse(tile.isAssemblerPatternContainer());
        ExampleHost.PLAYER.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    }

    /** The turns of setSide, and the push direction's metadata. */
    @Test
    void wrenchTurnRules() {
        var world = ExampleHost.SERVER_WORLD;
        var block = AEBlocks.PATTERN_PROVIDER.block();
        var pos = new BlockPos(312, 80, 300);
        // The block is set directly, not placed, so it starts from its default state, which the
        // first row shows to be ALL.
        world.func_175656_a(pos, block.func_176223_P());
        String[][] turns = {
                // clicked face, push direction after the click
                {"up", "down"},      // from ALL: away from the clicked face
                {"up", "up"},        // the face opposite the push: push towards the clicked face
                {"up", "all"},       // the push face itself: back to ALL
                {"north", "south"},
                {"up", "east"},      // otherwise a quarter turn around the clicked face: south to east
                {"down", "south"},   // and back the other way around the opposite face
        };
        for (var turn : turns) {
            // Each row starts from the previous row's result, so the table only holds in this
            // order.
            block.setSide(world, pos, EnumFacing.func_176739_a(turn[0]));
            assertEquals(turn[1], world.func_180495_p(pos).func_177229_b(PatternProviderBlock.PUSH_DIRECTION)
                    .func_176610_l(), "after clicking " + turn[0]);
        }
        for (var direction : PushDirection.values()) {
            var state = block.func_176223_P().func_177226_a(PatternProviderBlock.PUSH_DIRECTION, direction);
            // Every direction packs to metadata and reads back as the same constant.
            assertSame(direction, block.func_176203_a(block.func_176201_c(state))
                    .func_177229_b(PatternProviderBlock.PUSH_DIRECTION));
        }
        assertSame(PushDirection.ALL, block.func_176203_a(15).func_177229_b(PatternProviderBlock.PUSH_DIRECTION));
    }
}
