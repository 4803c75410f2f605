/*
 * Runs the starmap session end to end in the shared example host: each test places a dispatcher at
 * POS with a provider behind it, right-clicks it to open the server and client containers, and
 * lets the client fetch its snapshot. Server ticks carry client commands to the server and its
 * answers back; tick() drains the client's events into a list, which open() and command() clear
 * first, so event() sees only what followed the last command. Tests read notices, editor states
 * and counts in providers, the player inventory and network storage. Teardown closes the screen
 * and removes every placed block and tile.
 */
package ae2.container.me.starmap;

import static ae2.crafting.pattern.PatternsTest.birch;
import static ae2.crafting.pattern.PatternsTest.oak;
import static ae2.crafting.pattern.PatternsTest.stick;
import static examplehost.ExampleHost.CLIENT_PLAYER;
import static examplehost.ExampleHost.PLAYER;
import static examplehost.ExampleHost.SERVER_WORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.TestFields;
import ae2.api.config.Actionable;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.me.patternaccess.ProviderSelectionOverlay;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.core.definitions.AEBlocks;
import ae2.core.definitions.AEItems;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.PatternsTest;
import ae2.helpers.InventoryAction;
import ae2.starmap.StarmapGrid;
import ae2.starmap.StarmapWire;
import ae2.tile.crafting.TilePatternProvider;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The starmap's server side run as the client drives it: the dispatcher is
 * right-clicked on the host, the client's container sends its commands as packets, the server's
 * container answers them on its tick.
 */
class ContainerStarmapTest {
    /**
     * Every test builds at the same fixed position and removes the same four positions afterwards.
     */
    private static final BlockPos POS = new BlockPos(40, 64, 40);
    private static final BlockPos SOUTH = POS.func_177972_a(EnumFacing.SOUTH);
    private static final BlockPos BELOW = POS.func_177972_a(EnumFacing.DOWN);
    /** Behind the provider at SOUTH, and beside nothing else: where its assembler goes. */
    private static final BlockPos ASSEMBLER = SOUTH.func_177972_a(EnumFacing.SOUTH);
    /**
     * Blank patterns in network storage pay for uploads, takes and clones; stock(BLANK) shows how
     * many are left.
     */
    private static final AEKey BLANK = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

    private TilePatternStarmapDispatcher tile;
    private TilePatternProvider provider;
    private ContainerStarmap server;
    private ContainerStarmap client;
    /**
     * Events polled from the client, in arrival order; tick() appends to it.
     */
    private final List<NBTTagCompound> events = new ObjectArrayList<>();
    /**
     * The player's position before the test, put back in teardown.
     */
    private double[] playerPos;

    @BeforeAll
    static void start() {
        PatternsTest.registerItemsAndRecipes();
    }

    @BeforeEach
    void placeDispatcherWithProvider() {
        // The player is moved to the centre of the dispatcher's block so the right-click in open()
        // lands on it.
        this.playerPos = new double[] { PLAYER.field_70165_t, PLAYER.field_70163_u, PLAYER.field_70161_v };
        PLAYER.func_70107_b(40.5D, 64D, 40.5D);
        PLAYER.field_71071_by.func_174888_l();
        SERVER_WORLD.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        // The server-side tile at POS, read later for its identity and drafts.
        this.tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(SERVER_WORLD, POS);
        // Behind the dispatcher (it faces north); a second provider may go below it.
        this.provider = this.provider(SOUTH, new TilePatternProvider());
    }

    @AfterEach
    void closeAndClear() {
        PLAYER.func_71053_j();
        PLAYER.field_71071_by.func_174888_l();
        PLAYER.func_70107_b(this.playerPos[0], this.playerPos[1], this.playerPos[2]);
        // Both the block and the tile entity are removed at every position a test may use.
        for (var pos : List.of(POS, SOUTH, BELOW, ASSEMBLER)) {
            SERVER_WORLD.func_175698_g(pos);
            SERVER_WORLD.func_175713_t(pos);
        }
    }

    /**
     * Patterns fill slots 0, 1, ... in order and are really inserted, not simulated; the tile is
     * returned with its own type so callers keep subclass access.
     */
    private <T extends TilePatternProvider> T provider(BlockPos pos, T provider, ItemStack... patterns) {
        SERVER_WORLD.func_175690_a(pos, provider);
        for (int i = 0; i < patterns.length; i++) {
            provider.getTerminalPatternInventory().insertItem(i, patterns[i], false);
        }
        return provider;
    }

    /** A processing pattern turning amounts of oak into sticks. */
    private static ItemStack processing(long oaks, long sticks) {
        // Different amounts make different patterns, which is how tests tell patterns apart:
        // processing(1, 1) and processing(1, 2) are distinct definitions.
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(oak), oaks)),
                List.of(new GenericStack(AEItemKey.of(stick), sticks)), "");
    }

    /** The crafting pattern of sticks from two oak planks, with item substitution off. */
    private static ItemStack sticks() {
        // Slots 0 and 3 are the top two cells of the first column, one plank above another, giving
        // 4 sticks.
        var grid = new ItemStack[9];
        Arrays.fill(grid, ItemStack.field_190927_a);
        grid[0] = new ItemStack(oak);
        grid[3] = new ItemStack(oak);
        return PatternDetailsHelper.encodeCraftingPattern(PatternsTest.sticks, grid, new ItemStack(stick, 4), false,
                false);
    }

    private static StarmapPatternForm form(ItemStack pattern) {
        // The pattern is decoded in the server world and then opened as the form the editor
        // commands carry.
        return StarmapEncoders.open(PatternDetailsHelper.decodePattern(pattern, SERVER_WORLD));
    }

    /** The dispatcher's grid now: placing a provider may have joined grids into a new one. */
    private IGrid grid() {
        // The grid is looked up anew on every call rather than stored.
        return this.tile.getMainNode().getGrid();
    }

    private long stock(AEKey key) {
        var storage = this.grid().getStorageService().getInventory();
        // A simulated extraction of Long.MAX_VALUE reports how many are stored without removing
        // any.
        return storage.extract(key, Long.MAX_VALUE, Actionable.SIMULATE, IActionSource.empty());
    }

    private void addBlanks(long count) {
        this.grid().getStorageService().getInventory().insert(BLANK, count, Actionable.MODULATE, IActionSource.empty());
    }

    /** How many of the pattern the stacks hold: a provider's slots or the player's inventory. */
    private static int count(Iterable<ItemStack> stacks, ItemStack pattern) {
        int count = 0;
        for (var stack : stacks) {
            // Stacks are compared by key with the pattern, so only exact encodings count, and
            // their sizes are added.
            if (AEItemKey.of(pattern).matches(stack)) {
                count += stack.func_190916_E();
            }
        }
        return count;
    }

    /** Right-clicks the dispatcher and runs the client's opening until its snapshot is complete. */
    private void open() {
        this.open(null, 0L, new int[0]);
    }

    /** As open(), the client bringing its cached graph, its revision and block manifest. */
    private void open(@Nullable StarmapSessionRows cached, long revision, int[] blocks) {
        // Old events are cleared so the opening view event read later comes from this session.
        this.events.clear();
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(POS));
        this.server = assertInstanceOf(ContainerStarmap.class, PLAYER.field_71070_bA);
        this.client = assertInstanceOf(ContainerStarmap.class, CLIENT_PLAYER.field_71070_bA);
        // The client must report a new session before it can request the snapshot.
        assertTrue(this.client.takeNewSession());
        this.client.requestSnapshot(cached, revision, blocks, false, 0L, false);
        // At most 20 ticks are run; a snapshot that is still incomplete after them fails the
        // assertion below.
        for (int i = 0; i < 20 && !this.client.snapshotComplete(); i++) {
            this.tick();
        }
        assertTrue(this.client.snapshotComplete());
    }

    private void tick() {
        SERVER_WORLD.func_72835_b();
        // The inner loop empties the client's queue each tick, so events from one tick are not
        // left for the next.
        for (NBTTagCompound event; (event = this.client.pollEvent()) != null; ) {
            this.events.add(event);
        }
    }

    /** Sends a command from the client, lets the server answer, and returns the last event of the kind. */
    private NBTTagCompound command(String action, NBTTagCompound args, String answer) {
        // Events are cleared first so the answer found is from this command.
        this.events.clear();
        this.client.sendCommand(action, args);
        this.tick();
        // Two ticks are run so the command and the server's answer both have time to arrive before
        // the events are searched.
        this.tick();
        // The last event of the requested kind wins; null means no such answer came.
        return this.events.stream().filter(e -> e.func_74779_i("event").equals(answer)).reduce((a, b) -> b)
                .orElse(null);
    }

    private String notice(String action, NBTTagCompound args) {
        var notice = this.command(action, args, "notice");
        // The translation prefix is cut off, so "gui.ae2.Starmap.stale" reads as "stale"; null
        // when no notice came.
        return notice == null ? null : notice.func_74779_i("key").substring("gui.ae2.Starmap.".length());
    }

    private NBTTagCompound editor(String action, NBTTagCompound args) {
        return this.command(action, args, "editor");
    }

    /**
     * Arguments come as key, value pairs; an ItemStack is sent as its item key's tag and a form as
     * its saved tag, and any other value type throws with its key.
     */
    private static NBTTagCompound args(Object... pairs) {
        var tag = new NBTTagCompound();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            switch (pairs[i + 1]) {
                case String s -> tag.func_74778_a(key, s);
                case Boolean b -> tag.func_74757_a(key, b);
                case Integer n -> tag.func_74768_a(key, n);
                case Long n -> tag.func_74772_a(key, n);
                case Double d -> tag.func_74780_a(key, d);
                case int[] a -> tag.func_74783_a(key, a);
                case ItemStack stack -> tag.func_74782_a(key, AEItemKey.of(stack).toTag());
                case StarmapPatternForm form -> tag.func_74782_a(key, form.save());
                case NBTTagCompound compound -> tag.func_74782_a(key, compound);
                default -> throw new IllegalArgumentException(key);
            }
        }
        return tag;
    }

    /** Opens the pattern in the editor, as a right-click on its node does. */
    private NBTTagCompound edit(ItemStack pattern) {
        return this.editor("edit", args("definition", pattern, "draft", false));
    }

    @Nullable
    private NBTTagCompound clientRow(ItemStack pattern) {
        // Only the reference built from the pattern's key tag is compared, because that is all a
        // client row's definition holds.
        var ref = StarmapWire.reference(AEItemKey.of(pattern).toTag());
        for (var row : this.client.rows()) {
            // A client row carries its definition as the reference alone.
            if (ref.equals(row.func_74775_l("definition").func_186857_a("ref"))) {
                return row;
            }
        }
        return null;
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            this.tick();
        }
    }

    @Nullable
    private NBTTagCompound event(String kind) {
        // Like command(), this returns the last matching event, but among everything collected
        // since the last clear.
        return this.events.stream().filter(e -> e.func_74779_i("event").equals(kind)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * The opening sync, a pattern added later as a delta, a broken batch answered by a
     * resync, a reopening with a cache too old for the history patched by blocks, and the saved view.
     */
    @Test
    void sessionSyncsTheGridsPatternsThenDeltas() {
        var first = processing(1, 1);
        this.provider.getTerminalPatternInventory().insertItem(0, first, false);
        // The first pattern is in place before opening, so it arrives in the opening snapshot
        // rather than as a delta.
        this.open();
        assertEquals(1, this.client.rows().size());
        assertNotNull(this.clientRow(first));
        assertEquals(this.tile.identity(), this.client.deviceId());
        // The opening view event is kept to build a broken batch from later.
        var opening = this.event("view");
        var view = args("filter", 1, "x", 4.0D, "y", -2.0D, "z", 1.5D, "jei", true);
        // Saving this view is checked after the reopen at the end of the test.
        this.command("view", args("view", view), "notice");

        var second = processing(2, 1);
        this.provider.getTerminalPatternInventory().insertItem(1, second, false);
        // Three ticks let the second pattern arrive as a delta, without reopening.
        this.ticks(3);
        assertEquals(2, this.client.rows().size());
        assertNotNull(this.clientRow(second));
        // The search rows and a row's real definition come on request.
        this.client.requestSearch();
        this.ticks(2);
        assertTrue(this.client.searchLoaded());
        assertEquals(2, this.client.takeSearchUpdates().size());
        // A row's real definition is fetched by its client row id.
        var variant = this.command("variantItems", args("rows", new int[] { this.clientRow(second).func_74762_e("id") }),
                "variantItem");
        assertEquals(AEItemKey.of(second).toTag(), variant.func_74775_l("definition"));

        // A patch on a base the client does not hold is refused, and the resync it asks for
        // brings the full rows again.
        var broken = opening.func_74737_b();
        broken.func_74778_a("event", "begin");
        // The copy becomes a "begin" whose base is 7 ahead of the client's revision, a base the
        // client cannot hold.
        broken.func_74772_a("base", this.client.clientRevision() + 7L);
        this.client.receiveUpdate(broken);
        assertFalse(this.client.snapshotComplete());
        // Three ticks let the resync request and the full rows go round.
        this.ticks(3);
        assertTrue(this.client.snapshotComplete());
        assertEquals(2, this.client.rows().size());

        // Reopened with a cache from before more changes than the history keeps.
        var cached = this.client.sessionRows();
        long revision = this.client.clientRevision();
        int[] blocks = this.client.clientBlocks();
        PLAYER.func_71053_j();
        var index = this.grid().getService(StarmapGrid.class);
        // Twenty insert-and-remove cycles, each with its own tick, create more changes than the
        // history keeps.
        for (int i = 0; i < 20; i++) {
            this.provider.getTerminalPatternInventory().insertItem(2, processing(3, 1 + i), false);
            SERVER_WORLD.func_72835_b();
            this.provider.getTerminalPatternInventory().setItemDirect(2, ItemStack.field_190927_a);
            SERVER_WORLD.func_72835_b();
        }
        var third = processing(5, 5);
        this.provider.getTerminalPatternInventory().insertItem(3, third, false);
        // prepare brings the index up to date at the current world time, so changesSince sees
        // every change; null means the cached revision is too old to patch from.
        index.prepare(SERVER_WORLD.func_82737_E());
        assertNull(index.changesSince(revision));
        this.open(cached, revision, blocks);
        // The reopen still ends with all three rows and the index's current revision.
        assertEquals(3, this.client.rows().size());
        assertNotNull(this.clientRow(third));
        assertEquals(index.revision(), this.client.clientRevision());
        var saved = this.event("view").func_74775_l("view");
        // Filter 1 and z 1.5 are the values saved by the view command before the reopen.
        assertEquals(1, saved.func_74762_e("filter"));
        assertEquals(1.5D, saved.func_74769_h("z"));
    }

    /** The editor opened on a live pattern, a material and empty map; previews; import; a closed editor's token refused. */
    @Test
    void editorOpensPreviewsImportsAndRefusesAClosedEditorsCommands() {
        var live = processing(1, 1);
        this.provider.getTerminalPatternInventory().insertItem(0, live, false);
        this.open();
        var editor = this.edit(live);
        assertEquals("live", editor.func_74779_i("origin"));
        // One provider holds the live pattern, so one copy is writable.
        assertEquals(1, editor.func_74762_e("writable"));
        assertEquals(form(live), StarmapPatternForm.read(editor.func_74775_l("form")));

        var changed = form(processing(2, 1));
        var preview = this.command("preview", args("form", changed, "revision", 4), "preview");
        // The revision given in the command comes back in the answer, so the client can match a
        // preview to its request.
        assertEquals(4, preview.func_74762_e("revision"));
        assertEquals(AEItemKey.of(processing(2, 1)).toTag(), preview.func_74775_l("definition"));
        // The provider holds the live pattern already, so only an empty one can take the new one.
        var target = this.command("uploadTarget", args("form", changed, "revision", 5), "uploadTarget");
        assertTrue(target.func_74779_i("name").startsWith("Pattern Provider"));

        var material = this.editor("material", args("item", AEItemKey.of(oak).toTagGeneric()));
        assertEquals("material", material.func_74779_i("origin"));
        // Opening the editor on a material gives a form with that item as its only output, amount
        // 1.
        assertEquals(List.of(new GenericStack(AEItemKey.of(oak), 1)),
                StarmapPatternForm.read(material.func_74775_l("form")).outputs());
        var blank = this.editor("blank", args("anchorX", 3.0D, "anchorY", 4.0D));
        assertEquals("unsaved", blank.func_74779_i("origin"));
        // A blank editor keeps the anchor it was given.
        assertEquals(3.0D, blank.func_74769_h("anchorX"));
        var imported = this.editor("import", args("form", form(live)));
        assertEquals("unsaved", imported.func_74779_i("origin"));
        // Importing the form of an existing live pattern marks it as a duplicate of that key, and
        // not of a draft.
        assertEquals(AEItemKey.of(live).toTag(), imported.func_74775_l("duplicate"));
        assertFalse(imported.func_74767_n("duplicateDraft"));

        // After close, the closed editor's token is stale.
        this.command("close", new NBTTagCompound(), "notice");
        // The token of the closed editor no longer counts, so the confirm is refused and no draft
        // is saved.
        assertEquals("stale", this.notice("confirm", args("form", changed)));
        assertTrue(this.tile.drafts().isEmpty());
    }

    /** Confirm saves a draft, and rewrites a live pattern in every provider only while the counts the user saw hold. */
    @Test
    void confirmSavesDraftsAndRewritesLivePatternsOnlyWithUnchangedCounts() {
        var live = processing(1, 1);
        this.provider.getTerminalPatternInventory().insertItem(0, live, false);
        this.open();
        // Confirming from a blank editor stores the form as a draft on the dispatcher.
        this.editor("blank", new NBTTagCompound());
        var draft = processing(3, 2);
        var saved = this.editor("confirm", args("form", form(draft)));
        assertEquals("draft", saved.func_74779_i("origin"));
        assertEquals(Set.of(AEItemKey.of(draft)), this.tile.drafts());

        this.edit(live);
        // A second copy appears only after the editor opened on one writable copy.
        var below = this.provider(BELOW, new TilePatternProvider(), live);
        var edited = form(processing(1, 2));
        // The counts differ from what the user saw, so nothing is rewritten and the first provider
        // still has its original.
        assertEquals("sources_changed", this.notice("confirm", args("form", edited)));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), live));
        // The client now shows two writable copies, so the same confirm goes through.
        assertEquals("modified", this.notice("confirm", args("form", edited)));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), processing(1, 2)));
        // Both copies, in both providers, are rewritten.
        assertEquals(1, count(below.getTerminalPatternInventory(), processing(1, 2)));
        // The editor is sent again for the rewritten live pattern.
        assertEquals("live", this.event("editor").func_74779_i("origin"));
    }

    /** Upload to the automatic provider and take to the cursor or inventory, each paid with a blank, and their notices. */
    @Test
    void uploadAndTakePayBlanksFromTheNetwork() {
        this.open();
        var pattern = processing(4, 1);
        this.editor("blank", new NBTTagCompound());
        // No blanks are stored yet, so the upload is refused.
        assertEquals("no_blank", this.notice("upload", args("form", form(pattern))));
        this.addBlanks(3);
        assertEquals("uploaded", this.notice("upload", args("form", form(pattern))));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), pattern));
        // One of the three blanks was spent: 3 − 1 = 2.
        assertEquals(2, this.stock(BLANK));
        assertEquals("live", this.event("editor").func_74779_i("origin"));
        // The only provider holds it now; a crafting pattern the grid knows is a duplicate.
        assertEquals("no_target", this.notice("upload", args("form", form(pattern))));
        this.provider.getTerminalPatternInventory().insertItem(1, sticks(), false);
        assertEquals("duplicate", this.notice("upload", args("form", form(sticks()))));

        assertEquals("delivered", this.notice("take", args("form", form(pattern))));
        // The taken pattern is on the player's cursor, and one more blank is spent (2 − 1 = 1).
        assertTrue(AEItemKey.of(pattern).matches(PLAYER.field_71071_by.func_70445_o()));
        assertEquals(1, this.stock(BLANK));
        // A cursor already holding a stick cannot take the pattern.
        PLAYER.field_71071_by.func_70437_b(new ItemStack(stick));
        assertEquals("cursor_full", this.notice("take", args("form", form(pattern))));
        // The 36 main inventory slots are filled with full birch stacks.
        for (int slot = 0; slot < 36; slot++) {
            PLAYER.field_71071_by.field_70462_a.set(slot, new ItemStack(birch, 64));
        }
        assertEquals("inventory_full", this.notice("take", args("form", form(pattern), "shift", true)));
        // The refused takes spent nothing: the stock is still 1.
        assertEquals(1, this.stock(BLANK));
        PLAYER.field_71071_by.field_70462_a.set(0, ItemStack.field_190927_a);
        assertEquals("delivered", this.notice("take", args("form", form(pattern), "shift", true)));
        assertEquals(1, count(PLAYER.field_71071_by.field_70462_a, pattern));
        // The successful take spent the last blank.
        assertEquals(0, this.stock(BLANK));
    }

    /** Upload to a provider picked in the chooser the targets command opens. */
    @Test
    void targetsOpenTheProviderChooserAndUploadToThePickedProvider() {
        // The second provider is placed before opening, so both are listed.
        var below = this.provider(BELOW, new TilePatternProvider());
        this.addBlanks(2);
        this.open();
        this.editor("blank", new NBTTagCompound());
        var pattern = processing(6, 1);
        var targets = this.command("targets", args("form", form(pattern)), "targets");
        assertTrue(targets.func_74767_n("processing"));
        // A processing pattern with no recipe type has an empty mapping.
        assertEquals("", targets.func_74779_i("mapping"));
        var pins = this.directory();
        assertEquals(2, pins.size());
        // Providers come in terminal order: the one below first. An upload against an older list
        // of providers is refused.
        long pin = pins.getFirst();
        // A revision one older than the client's directory revision is refused, and nothing is
        // uploaded.
        this.client.uploadProcessingPatternToProvider(this.client.getProviderDirectoryRevision() - 1, pin);
        this.ticks(2);
        assertEquals(0, count(below.getTerminalPatternInventory(), pattern));
        this.client.uploadProcessingPatternToProvider(this.client.getProviderDirectoryRevision(), pin);
        this.ticks(2);
        assertEquals(1, count(below.getTerminalPatternInventory(), pattern));
        // The accepted upload spent one of the two blanks.
        assertEquals(1, this.stock(BLANK));

        // Binding the other provider to a recipe type uploads into the slot it prepared.
        var smelting = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(oak), 1)),
                List.of(new GenericStack(AEItemKey.of(stick), 1)), "minecraft.smelting");
        assertEquals("minecraft.smelting", this.command("targets", args("form", form(smelting)), "targets")
                .func_74779_i("mapping"));
        var picker = this.picker();
        picker.open("", "minecraft.smelting", true);
        // Entry 1 is the provider behind the dispatcher, because the one below comes first.
        this.client.bindAndUploadProcessingPatternToProvider(this.client.getProviderDirectoryRevision(),
                this.directory().get(1), "minecraft.smelting");
        this.ticks(2);
        assertEquals("uploaded", this.event("notice").func_74779_i("key").substring("gui.ae2.Starmap.".length()));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), smelting));
        // The second upload spent the last blank.
        assertEquals(0, this.stock(BLANK));
        // The server's closing page reached the screen's chooser.
        assertFalse(picker.isVisible());
    }

    /** The chooser on the client's screen, to which the provider pages are handed. */
    private ProviderSelectionOverlay<?> picker() {
        return assertInstanceOf(GuiStarmap.class, Minecraft.func_71410_x().field_71462_r).getProviderSelectionOverlay();
    }

    /** The pins of the providers the chooser lists once the directory page it asks for has come. */
    private List<Long> directory() {
        // Asks for the first page with an empty filter; one tick brings it to the chooser.
        this.client.requestProviderDirectoryPage(0L, "", 0, null);
        this.tick();
        var pins = new ObjectArrayList<Long>();
        // The chooser's provider list and each entry's pin are read by reflection through the test
        // helpers.
        for (Object provider : (List<?>) TestFields.field(this.picker(), "providers")) {
            pins.add((Long) TestFields.accessor(provider, "pin"));
        }
        return pins;
    }

    /** The detail lists a pattern's sources; a draft is removed; every copy of a live pattern is extracted. */
    @Test
    void detailRemoveAndExtract() {
        var live = processing(1, 3);
        this.provider.getTerminalPatternInventory().insertItem(0, live, false);
        // A second copy of the same live pattern goes in the provider below, so the detail lists
        // two sources.
        this.provider(BELOW, new TilePatternProvider(), live);
        var draft = AEItemKey.of(processing(9, 9));
        // A draft is added directly on the tile, with null as its first argument.
        this.tile.replaceDraft(null, draft);
        this.open();
        var detail = this.command("detail", args("definition", live, "draft", false), "detail");
        var sources = detail.func_150295_c("sources", Constants.NBT.TAG_COMPOUND);
        assertEquals(2, sources.func_74745_c());
        // The first source is the provider below, named with its position (40, 63, 40).
        assertEquals("Pattern Provider [40, 63, 40]", sources.func_150305_b(0).func_74779_i("name"));
        assertEquals(1, sources.func_150305_b(1).func_74762_e("count"));

        this.command("remove", args("definition", draft.toTag(), "draft", true), "notice");
        assertTrue(this.tile.drafts().isEmpty());
        assertEquals("extracted", this.notice("extract", args("definition", live, "draft", false)));
        // Both copies, one from each provider, end up in the player's inventory.
        assertEquals(2, count(PLAYER.field_71071_by.field_70462_a, live));
        assertEquals(0, count(this.provider.getTerminalPatternInventory(), live));
    }

    private String modify(String operation, Object... more) {
        // Every client row is selected; the operation and its arguments are added to the same tag.
        var ids = this.client.rows().stream().mapToInt(row -> row.func_74762_e("id")).toArray();
        var args = args(more);
        args.func_74778_a("operation", operation);
        args.func_74783_a("rows", ids);
        var notice = this.command("modifySelection", args, "notice");
        // The answer reads as key, changed and skipped, for example "batch 1/1".
        return notice.func_74779_i("key").substring("gui.ae2.Starmap.".length()) + " "
                + notice.func_74762_e("changed") + "/" + notice.func_74762_e("skipped");
    }

    /** The batch operations on every row of the map: a live pattern and a crafting draft. */
    @Test
    void modifySelectionRewritesLivePatternsAndDrafts() {
        this.provider.getTerminalPatternInventory().insertItem(0, processing(2, 4), false);
        this.tile.replaceDraft(null, AEItemKey.of(sticks()));
        this.open();
        // The crafting draft has no amounts to scale.
        assertEquals("batch 1/1", this.modify("multiply", "factor", 3L));
        // Both amounts triple: processing(2, 4) becomes processing(6, 12).
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), processing(6, 12)));
        // The ticks let the rewritten rows reach the client, so the next selection uses current
        // ids.
        this.ticks(2);
        // Dividing by 4 would give 6 / 4 and 12 / 4, not both whole, so the live pattern is
        // skipped along with the draft.
        assertEquals("batch 0/2", this.modify("divide", "factor", 4L));
        // Dividing by 6 gives 1 and 2 exactly, so processing(6, 12) becomes processing(1, 2).
        assertEquals("batch 1/1", this.modify("divide", "factor", 6L));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), processing(1, 2)));
        this.ticks(2);

        // The marks are set as a left click with the item on the cursor sets them: the screen
        // sends the click to the server.
        var marks = List.of(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET,
                ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_WITH);
        // The first mark is set to oak and the second to birch, each by a click packet with that
        // item on the cursor.
        for (int i = 0; i < 2; i++) {
            PLAYER.field_71071_by.func_70437_b(new ItemStack(i == 0 ? oak : birch));
            InitNetwork.sendToServer(new InventoryActionPacket(this.client.field_75152_c, InventoryAction.PICKUP_OR_SET_DOWN,
                    this.client.getSlots(marks.get(i)).getFirst().field_75222_d, 0, ItemStack.field_190927_a));
        }
        // The cursor is emptied so the last item does not stay with the player.
        PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);
        // Both patterns take birch for oak; the crafting recipe accepts either plank.
        assertEquals("batch 2/0", this.modify("replace", "matchAmount", false));
        var birchSticks = PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(birch), 1)), List.of(new GenericStack(AEItemKey.of(stick), 2)), "");
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), birchSticks));
        this.ticks(2);
        // The processing pattern has no substitution flag and is skipped; the crafting draft is
        // changed.
        assertEquals("batch 1/1", this.modify("substitute", "enabled", true));
        var draft = PatternDetailsHelper.decodePattern(this.tile.drafts().iterator().next(), SERVER_WORLD);
        assertTrue(((AECraftingPattern) draft).canSubstitute());
        this.ticks(2);
        assertEquals("batch 1/1", this.modify("fluid", "enabled", true));
        draft = PatternDetailsHelper.decodePattern(this.tile.drafts().iterator().next(), SERVER_WORLD);
        assertTrue(((AECraftingPattern) draft).canSubstituteFluids());
        this.ticks(2);

        this.addBlanks(1);
        assertEquals("batch 1/1", this.modify("clone"));
        // With the one blank, the live pattern is cloned into the player's inventory; the draft is
        // skipped.
        assertEquals(1, count(PLAYER.field_71071_by.field_70462_a, birchSticks));
        this.ticks(2);
        assertEquals("batch 2/0", this.modify("clear"));
        assertTrue(this.tile.drafts().isEmpty());
        assertEquals(0, count(this.provider.getTerminalPatternInventory(), birchSticks));
        // After clearing both rows, the player holds one blank pattern.
        assertEquals(1, count(PLAYER.field_71071_by.field_70462_a, AEItems.BLANK_PATTERN.stack()));
    }

    /**
     * Edits, uploads and batch changes of a crafting pattern: it lives in the provider beside an assembler, which the
     * flags and a confirmed edit rewrite and an upload reaches; the provider without one takes
     * processing patterns only.
     */
    @Test
    void craftingPatternsGoToTheProviderBesideAnAssembler() {
        // This provider is below the dispatcher, with no assembler beside it.
        var plain = this.provider(BELOW, new TilePatternProvider());
        this.provider.getTerminalPatternInventory().insertItem(0, sticks(), false);
        // The assembler touches only the provider behind the dispatcher.
        SERVER_WORLD.func_175656_a(ASSEMBLER, AEBlocks.MOLECULAR_ASSEMBLER.block().func_176223_P());
        this.addBlanks(2);
        this.open();
        // Only the crafting pattern exists, so there is nothing to skip: 1/0.
        assertEquals("batch 1/0", this.modify("substitute", "enabled", true));
        this.ticks(2);
        assertEquals("batch 1/0", this.modify("fluid", "enabled", true));
        var live = this.provider.getTerminalPatternInventory().getStackInSlot(0);
        var flagged = (AECraftingPattern) PatternDetailsHelper.decodePattern(live, SERVER_WORLD);
        assertTrue(flagged.canSubstitute() && flagged.canSubstituteFluids());

        this.ticks(2);
        this.edit(live);
        // Confirming the plain sticks form writes the pattern with both flags off, replacing the
        // flagged one in place.
        assertEquals("modified", this.notice("confirm", args("form", form(sticks()))));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), sticks()));

        var grid = new ItemStack[9];
        Arrays.fill(grid, ItemStack.field_190927_a);
        grid[1] = new ItemStack(birch);
        grid[4] = new ItemStack(birch);
        var birchSticks = PatternDetailsHelper.encodeCraftingPattern(PatternsTest.sticks, grid, new ItemStack(stick, 4),
                false, false);
        this.editor("blank", new NBTTagCompound());
        assertEquals("uploaded", this.notice("upload", args("form", form(birchSticks))));
        assertEquals(1, count(this.provider.getTerminalPatternInventory(), birchSticks));
        // The crafting upload reaches only the provider beside the assembler, spending one of the
        // two blanks.
        assertEquals(0, count(plain.getTerminalPatternInventory(), birchSticks));
        assertEquals(1, this.stock(BLANK));
        assertEquals("uploaded", this.notice("upload", args("form", form(processing(8, 1)))));
        // The processing upload lands in the provider without an assembler.
        assertEquals(1, count(plain.getTerminalPatternInventory(), processing(8, 1)));
    }

    /** A provider whose slots take patterns only in a simulation, as a full or locked machine might. */
    static final class RefusingProvider extends TilePatternProvider {
        /**
         * Built on first use over the real inventory and then reused.
         */
        private InternalInventory view;

        @Override
        public InternalInventory getTerminalPatternInventory() {
            var inventory = super.getTerminalPatternInventory();
            if (this.view == null) {
                this.view = new InternalInventory() {
                    public int size() {
                        return inventory.size();
                    }

                    public ItemStack getStackInSlot(int slot) {
                        return inventory.getStackInSlot(slot);
                    }

                    // Direct sets pass through, so a test can still place a pattern in the slots.
                    public void setItemDirect(int slot, ItemStack stack) {
                        inventory.setItemDirect(slot, stack);
                    }

                    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        // A real insert hands the whole stack back, meaning nothing was taken,
                        // while a simulated insert asks the real inventory.
                        return simulate ? inventory.insertItem(slot, stack, true) : stack;
                    }
                };
            }
            return this.view;
        }
    }

    /** A live edit that one provider refuses leaves every provider with the pattern it had. */
    @Test
    void replaceRollsBackWhenAProviderRefusesTheNewPattern() {
        var live = processing(1, 1);
        // The provider below holds the first copy.
        this.provider(BELOW, new TilePatternProvider(), live);
        // The refusing provider is the later source by name, so the first is already rewritten.
        var refusing = this.provider(SOUTH, new RefusingProvider());
        // The copy is set directly, because this provider's real inserts take nothing.
        refusing.getTerminalPatternInventory().setItemDirect(0, live);
        this.open();
        // Both copies are writable, so confirm tries both providers.
        assertEquals(2, this.edit(live).func_74762_e("writable"));
        assertEquals("incompatible", this.notice("confirm", args("form", form(processing(1, 2)))));
        assertEquals(1, count(refusing.getTerminalPatternInventory(), live));
        // The provider below is read back from the world to see what it holds after the rollback.
        var below = (TilePatternProvider) SERVER_WORLD.func_175625_s(BELOW);
        assertEquals(1, count(below.getTerminalPatternInventory(), live));
    }

    /** An upload whose provider does not take the pattern gives the blank back to the network. */
    @Test
    void uploadGivesTheBlankBackWhenTheProviderRefuses() {
        // The refusing provider replaces the one placed before the test, so it is the only target.
        this.provider(SOUTH, new RefusingProvider());
        this.addBlanks(1);
        this.open();
        this.editor("blank", new NBTTagCompound());
        assertEquals("no_target", this.notice("upload", args("form", form(processing(7, 1)))));
        // The refused upload left the blank in storage.
        assertEquals(1, this.stock(BLANK));
    }
}
