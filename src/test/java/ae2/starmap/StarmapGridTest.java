/*
 * Tests the starmap dispatcher tile and the StarmapGrid service on a grid formed from a dispatcher
 * at POS and pattern providers placed around it in a fresh world. dispatcher() places the block at
 * POS and fetches its tile, provider() places a new provider on the given side and fills its first
 * slots with the given patterns, and ticks advances the world so that end-of-tick work runs. The
 * tests cover which faces join the grid, saving and loading through NBT, terminal storage after
 * the node goes away, dropping drafts the grid already holds, and the index's rows, revisions and
 * change lists.
 */
package ae2.starmap;

import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.config.Actionable;
import ae2.api.config.Settings;
import ae2.api.config.SortOrder;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.security.IActionSource;
import ae2.api.orientation.BlockOrientation;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.GenericStack;
import ae2.core.definitions.AEBlocks;
import ae2.tile.crafting.TilePatternProvider;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import examplehost.ExampleHost;

import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dispatcher's grid part and the starmap's pattern index: the dispatcher on a grid with pattern providers. */
class StarmapGridTest {
    /**
     * The dispatcher always sits here; providers take the neighbouring position on the side passed
     * to provider().
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    private static Item input;
    private final World world = new World(DimensionType.OVERWORLD, false);

    @BeforeAll
    static void start() {
        ExampleHost.start();
        // The input item is made only on the first run, so all patterns share one input key.
        if (input == null) {
            input = item("starmap_input");
        }
    }

    /** An encoded processing pattern from the test input to a new item. */
    private static ItemStack pattern(String output) {
        // Every pattern consumes one input and yields one item named after output, so distinct
        // names give distinct patterns and the same name gives an equal one.
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(input), 1)),
                List.of(new GenericStack(AEItemKey.of(item("starmap_" + output)), 1)), "");
    }

    private TilePatternStarmapDispatcher dispatcher() {
        this.world.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        return AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(this.world, POS);
    }

    private TilePatternProvider provider(EnumFacing side, ItemStack... patterns) {
        var provider = new TilePatternProvider();
        this.world.func_175690_a(POS.func_177972_a(side), provider);
        // Pattern i goes into slot i, so the given patterns fill the first slots in order.
        for (int i = 0; i < patterns.length; i++) {
            provider.getTerminalPatternInventory().insertItem(i, patterns[i], false);
        }
        return provider;
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            this.world.func_72835_b();
        }
    }

    @Test
    void dispatcherPlacedByAPlayerFacesThemAndJoinsOnlyThroughItsBackAndBottom() {
        // The player stands south of the block looking north, so its front faces south, its back
        // north and its bottom down.
        var player = new EntityPlayerMP(this.world, "Placer");
        player.field_70161_v = 10;
        player.field_70177_z = 180;
        player.func_184611_a(EnumHand.MAIN_HAND, AEBlocks.PATTERN_STARMAP_DISPATCHER.stack());
        player.func_184586_b(EnumHand.MAIN_HAND).func_77973_b()
                .func_180614_a(player, this.world, POS, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 1, 0.5f);
        // The tile is read back from the world after the player's use, so it carries the
        // orientation that the placement gave it.
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(this.world, POS);
        var back = this.provider(EnumFacing.NORTH);
        var bottom = this.provider(EnumFacing.DOWN);
        var front = this.provider(EnumFacing.SOUTH);
        var top = this.provider(EnumFacing.UP);
        var grid = tile.getMainNode().getGrid();
        // Of the four neighbours, only the providers on the north and below share the dispatcher's
        // grid; the south and top ones stay on grids of their own.
        assertSame(grid, back.getGrid());
        assertSame(grid, bottom.getGrid());
        assertNotSame(grid, front.getGrid());
        assertNotSame(grid, top.getGrid());

        // Turned to face up with its top north, the back is down and the bottom south.
        tile.setOrientation(new BlockOrientation(EnumFacing.UP, EnumFacing.NORTH));
        // No tick runs between setOrientation and these checks, so the joining faces are
        // recomputed when the orientation is set.
        assertSame(tile.getMainNode().getGrid(), bottom.getGrid());
        assertSame(tile.getMainNode().getGrid(), front.getGrid());
        assertNotSame(tile.getMainNode().getGrid(), back.getGrid());
        assertNotSame(tile.getMainNode().getGrid(), top.getGrid());
    }

    @Test
    void dispatcherSavesAndLoadsItsIdSettingsKeyTypesAndDrafts() {
        var tile = this.dispatcher();
        var draft = AEItemKey.of(pattern("saved"));
        // A null first argument replaces nothing, so this only adds the draft.
        tile.replaceDraft(null, draft);
        tile.getConfigManager().putSetting(Settings.SORT_BY, SortOrder.AMOUNT);
        tile.getKeyTypeSelection().setEnabled(AEKeyType.items(), false);
        var tag = tile.func_189515_b(new NBTTagCompound());

        var loaded = new TilePatternStarmapDispatcher();
        // Read before loading, so the check below shows that loading moves the draft version by
        // exactly one.
        long version = loaded.draftVersion();
        loaded.func_145839_a(tag);
        // The loaded tile takes the saved identity rather than keeping its own.
        assertEquals(tile.identity(), loaded.identity());
        assertEquals(Set.of(draft), loaded.drafts());
        assertEquals(SortOrder.AMOUNT, loaded.getConfigManager().getSetting(Settings.SORT_BY));
        assertFalse(loaded.getKeyTypeSelection().enabledSet().contains(AEKeyType.items()));
        assertEquals(version + 1, loaded.draftVersion());
    }

    @Test
    void terminalStorageFollowsTheNode() {
        var tile = this.dispatcher();
        var key = AEItemKey.of(input);
        var storage = tile.getInventory();
        // All 3 are accepted while the node is on a grid.
        assertEquals(3, storage.insert(key, 3, Actionable.MODULATE, IActionSource.empty()));
        assertTrue(tile.getLinkStatus().connected());

        this.world.func_175698_g(POS);
        assertNull(tile.getGridStorageService());
        // The storage handle taken earlier now extracts 0, so it follows the node and does not
        // hold on to the grid's storage.
        assertEquals(0, storage.extract(key, 3, Actionable.MODULATE, IActionSource.empty()));
        assertFalse(tile.getLinkStatus().connected());
        assertEquals("Device Offline", tile.getLinkStatus().statusDescription().func_150260_c());
    }

    @Test
    void draftsTheGridAlreadyKnowsAreDropped() {
        var live = pattern("live");
        var tile = this.dispatcher();
        this.provider(EnumFacing.SOUTH, live);
        var unknown = AEItemKey.of(pattern("draft"));
        // Nothing is removed and two drafts are added; the one already in a provider has been
        // dropped by the end of one tick, while the unknown one stays.
        tile.replaceDrafts(Set.of(), Set.of(AEItemKey.of(live), unknown));
        this.world.func_72835_b();
        assertEquals(Set.of(unknown), tile.drafts());
    }

    @Test
    void publishesOneRowPerPatternAndAddedOrRemovedPatternsAsChanges() {
        var first = pattern("first");
        var provider = this.provider(EnumFacing.SOUTH, first, pattern("second"));
        // The same pattern in a second provider is still one row, with both providers.
        this.provider(EnumFacing.DOWN, first);
        // Fetched before any dispatcher exists, to show the index does not build without one.
        var starmap = provider.getGrid().getService(StarmapGrid.class);
        // The index is built at the end of each tick, at least one step a tick, only while a
        // dispatcher is on the grid; it publishes once complete.
        this.ticks(10);
        // After 10 ticks with no dispatcher, the revision is still at its starting value of
        // Long.MIN_VALUE, so nothing has been published.
        assertEquals(Long.MIN_VALUE, starmap.revision());
        var tile = this.dispatcher();
        // Read again through the dispatcher's grid, so the checks use the grid that the dispatcher
        // joined.
        starmap = tile.getMainNode().getGrid().getService(StarmapGrid.class);
        this.ticks(10);
        // The first publish moves the revision by one; first and second give two rows, and first
        // lists both providers as sources.
        assertEquals(Long.MIN_VALUE + 1, starmap.revision());
        assertEquals(2, starmap.rows().size());
        assertEquals(2, starmap.sources(AEItemKey.of(first)).size());

        long before = starmap.revision();
        var third = pattern("third");
        // Inserting into the third slot changes the rows at once, with no tick in between, and the
        // change list since before holds only that row with its definition tag.
        provider.getTerminalPatternInventory().insertItem(2, third, false);
        assertEquals(3, starmap.rows().size());
        var added = starmap.changesSince(before);
        assertEquals(1, added.size());
        assertEquals(AEItemKey.of(third).toTag(), added.getFirst().func_74775_l("definition"));

        long middle = starmap.revision();
        // Clearing the slot gives a change with the same id and no definition, which marks a
        // removal.
        provider.getTerminalPatternInventory().setItemDirect(2, ItemStack.field_190927_a);
        assertEquals(2, starmap.rows().size());
        var removed = starmap.changesSince(middle);
        assertEquals(1, removed.size());
        assertEquals(added.getFirst().func_74762_e("id"), removed.getFirst().func_74762_e("id"));
        assertFalse(removed.getFirst().func_74764_b("definition"));
        // Counted from before, no listed change still carries a definition, so the removal
        // replaces the earlier addition of the same id instead of being listed beside it.
        assertTrue(starmap.changesSince(before).stream().noneMatch(row -> row.func_74764_b("definition")));
    }
}
