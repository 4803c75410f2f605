/*
 * Plays the starmap screen as a player would on the host. open places a dispatcher next to a
 * pattern provider that holds two processing patterns, ore to ingot and ingot to plate, uses the
 * block, and waits until the chart shows them. Input goes in as queued mouse and key events. tick
 * advances both sides and one frame, and until repeats that with short sleeps for round trips and
 * animations. Private state is read through TestFields.field. close escapes out of whatever is
 * open and clears what both players carry, so no test leaks into the next.
 */
package ae2.client.gui.starmap;

import static ae2.TestFields.accessor;
import static ae2.TestFields.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.config.Actionable;
import ae2.api.config.Settings;
import ae2.api.config.SortOrder;
import ae2.api.networking.security.IActionSource;
import ae2.client.gui.me.items.GuiSetProcessingPatternAmount;
import ae2.client.gui.me.common.RepoSlot;
import ae2.client.gui.widgets.GridSelectionPopup;
import ae2.client.gui.widgets.SmallTextTooltipButton;
import ae2.container.slot.AppEngSlot;
import ae2.core.definitions.AEItems;
import ae2.api.client.starmap.StarmapClientEditors;
import ae2.api.client.starmap.StarmapEditorPanel;
import ae2.api.crafting.IPatternDetails;
import ae2.api.starmap.StarmapEncoder;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.Icon;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.helpers.patternprovider.PatternContainerGroup;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.slot.FakeSlot;
import ae2.core.definitions.AEBlocks;
import ae2.tile.crafting.TilePatternProvider;

import examplehost.ExampleHost;

import java.awt.Rectangle;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.util.NonNullList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.client.config.GuiUtils;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The starmap screen as a player uses it on the host: the dispatcher right-clicked on a grid with
 * patterns, the screen driven by the host's ticks, frames, mouse and keys.
 */
class GuiStarmapTest {
    /**
     * The provider goes on this position's south side; the overlay-upload test puts a second one
     * below it.
     */
    private static final BlockPos POS = new BlockPos(-2, 1, -3);
    private static final Minecraft MC = Minecraft.func_71410_x();
    /**
     * Registered once and kept for the whole class, since registering an item a second time would
     * clash in the registry.
     */
    private static Item ore;
    private static Item ingot;
    private static Item plate;

    /**
     * Reference stacks built fresh for each test; copies go into the provider, so these stay
     * untouched for comparisons.
     */
    private ItemStack smelt;
    private ItemStack press;
    private TilePatternProvider provider;
    /**
     * Replaced whenever the screen is reopened, so helpers always read the current screen.
     */
    private GuiStarmap screen;

    private static Item item(String name) {
        // The unlocalized name includes "plate" for the plate item, which the hover test finds in
        // the tooltip.
        var item = new Item().func_77655_b("screentest." + name).setRegistryName("screentest", name);
        ForgeRegistries.ITEMS.register(item);
        return item;
    }

    private static ItemStack pattern(Item input, Item output) {
        // One of the input makes one of the output; the editor tests start from these amounts.
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(input), 1)),
                List.of(new GenericStack(AEItemKey.of(output), 1)), "");
    }

    /** One host tick on both sides, then one frame. */
    static void tick() {
        ExampleHost.SERVER_WORLD.func_72835_b();
        MC.func_71407_l();
        MC.drawFrame(0);
    }

    /**
     * Ticks and frames, with time passing, until the condition holds; fails after about a second
     * (the editor takes 420 ms of frames to slide in).
     */
    static void until(BooleanSupplier condition) {
        // At most 200 rounds of a tick plus 5 ms, and it stops as soon as the condition holds; the
        // assert after the loop reports a timeout as a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turned into an assertion error so an interrupt fails the test instead of being
                // swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Display pixels (y up) of a point on the 1536x864 virtual canvas of a 1920x1080 display. */
    static void mouse(double x, double y, int button, boolean pressed, int wheel) {
        // 1.25 is 1920 / 1536, and y is flipped from row 1079 because the display counts from the
        // bottom; (1150, 650) becomes (1438, 1079 − 813 = 266).
        Mouse.addEvent((int) Math.round(x * 1.25), 1079 - (int) Math.round(y * 1.25), button, pressed, wheel);
    }

    static void click(double x, double y, int button) {
        mouse(x, y, button, true, 0);
        mouse(x, y, button, false, 0);
        tick();
    }

    /** A click on a rectangle of the controls, which are laid out at half the virtual scale. */
    static void clickControl(Rectangle half, int button) {
        // Control rectangles are in half units, so a centre of (100, 50) becomes the canvas point
        // (200, 100).
        click(half.getCenterX() * 2, half.getCenterY() * 2, button);
    }

    static void type(String text) {
        for (var c : text.toCharArray()) {
            // Only press events with key code 0 are sent; the screen reads the characters. All are
            // queued before the single tick.
            Keyboard.addEvent(0, c, true);
        }
        tick();
    }

    /** A click at a point of the editor panel, which is drawn at 2.2 virtual units a pixel. */
    static void clickPanel(StarmapEditorPanels editor, double x, double y, int button) {
        int left = field(editor, "left");
        int top = field(editor, "top");
        // Panel points are scaled from the panel's top-left corner; at 2.2, panel point (10, 5)
        // becomes (left + 22, top + 11).
        click(left + x * StarmapViewport.PANEL_SCALE, top + y * StarmapViewport.PANEL_SCALE, button);
    }

    static void key(int key, char typed) {
        Keyboard.addEvent(key, typed, true);
        // No tick here, so several keys can be queued and then handled together by the caller's
        // tick.
        Keyboard.addEvent(key, typed, false);
    }

    StarmapChart chart() {
        return field(this.screen, "chart");
    }

    StarmapChart.Node node(ItemStack pattern) {
        // false searches the live patterns; the draft lookups further down pass true.
        return chart().find(AEItemKey.of(pattern), false);
    }

    StarmapControls controls() {
        return field(this.screen, "controls");
    }

    @BeforeEach
    void open() {
        ExampleHost.start();
        // The items are made on the first test only and kept, since the registry keeps them across
        // tests.
        if (ore == null) {
            ore = item("ore");
            ingot = item("ingot");
            plate = item("plate");
        }
        this.smelt = pattern(ore, ingot);
        this.press = pattern(ingot, plate);
        var world = ExampleHost.SERVER_WORLD;
        // The spot and the one below it are cleared before the dispatcher goes in, so what an
        // earlier test left there doesn't carry over.
        world.func_175698_g(POS);
        world.func_175713_t(POS.func_177972_a(EnumFacing.DOWN));
        world.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        this.provider = new TilePatternProvider();
        world.func_175690_a(POS.func_177972_a(EnumFacing.SOUTH), this.provider);
        // Copies go into slots 0 and 1, so smelt and press remain reference stacks that aren't
        // tied to the provider's contents.
        this.provider.getTerminalPatternInventory().insertItem(0, this.smelt.func_77946_l(), false);
        this.provider.getTerminalPatternInventory().insertItem(1, this.press.func_77946_l(), false);
        world.func_72835_b();
        this.screen = reopen();
    }

    GuiStarmap reopen() {
        return reopen(POS, this.press);
    }

    /** Right-clicks the dispatcher at pos and waits until the given pattern shows on its map. */
    GuiStarmap reopen(BlockPos pos, ItemStack shown) {
        var block = AEBlocks.PATTERN_STARMAP_DISPATCHER.block();
        // Uses the block directly on the server as the main hand would, at the middle of a face;
        // it must report that it handled the use.
        assertTrue(block.func_180639_a(ExampleHost.SERVER_WORLD, pos, block.func_176223_P(), ExampleHost.PLAYER,
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        var opened = assertInstanceOf(GuiStarmap.class, MC.field_71462_r);
        assertInstanceOf(ContainerStarmap.class, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        this.screen = opened;
        // The chart loads in slices, so the screen is ready only once the given pattern's node
        // exists and is visible.
        until(() -> node(shown) != null && node(shown).visible());
        return opened;
    }

    @AfterEach
    void close() {
        // Escape closes a popup first, then an open editor, then the screen; keys are the rail's
        // while the pointer is over it, so the pointer moves to the map first.
        mouse(1150, 650, -1, false, 0);
        // Up to three Escapes: a popup, then the editor, then the screen. The move just above has
        // button −1 and no press, so it only moves the pointer.
        for (int i = 0; i < 3 && MC.field_71462_r != null; i++) {
            Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
            tick();
        }
        assertNull(MC.field_71462_r);
        tick();
        // Clears what both players carry, so a stack left in hand doesn't reach the next test.
        ExampleHost.PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);
        ExampleHost.CLIENT_PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);
    }

    @Test
    void openingLoadsTheChartInItsSlicesAndDrawsFrames() {
        var chart = chart();
        assertTrue(node(this.smelt).visible());
        // count(0) counts the live patterns, both from the provider.
        assertEquals(2, chart.count(0));
        // The ore is only consumed, so it is a material node; the ingot links the two patterns.
        assertNotNull(chart.findMaterial(AEItemKey.of(ore)));
        // Hit-testing at a node's own screen point must give back a node with the same geometry.
        assertEquals(node(this.smelt).geometry(), chart.hit(node(this.smelt).screenX(), node(this.smelt).screenY()).geometry());

        // The bottom bar: the help popup opens and closes; the HEI overlay toggles (HEI is loaded).
        var controls = controls();
        clickControl(field(controls, "helpButton"), 0);
        assertTrue((boolean) field(controls, "help"));
        clickControl(field(controls, "helpButton"), 0);
        assertFalse((boolean) field(controls, "help"));
        // The state is read before the toggle, and the second click restores it for the tests that
        // follow.
        var jei = this.screen.jeiEnabled();
        clickControl(field(controls, "jeiButton"), 0);
        assertEquals(!jei, this.screen.jeiEnabled());
        clickControl(field(controls, "jeiButton"), 0);
    }

    @Test
    void dragPansWithAGlideTheWheelZoomsAndHoverShowsTheTooltip() {
        var chart = chart();
        // A map point with no node under it; close moves the pointer here as well.
        var empty = new double[]{1150, 650};
        assertNull(chart.hit(empty[0], empty[1]));
        var before = chart.currentView();
        // Press on empty map, drag six steps of (−20, −10), then release at (−140, −70); the view
        // must follow by more than 100 and 50.
        mouse(empty[0], empty[1], 0, true, 0);
        tick();
        for (int i = 1; i <= 6; i++) {
            mouse(empty[0] - 20 * i, empty[1] - 10 * i, -1, false, 0);
            tick();
        }
        mouse(empty[0] - 140, empty[1] - 70, 0, false, 0);
        tick();
        var released = chart.currentView();
        assertTrue(released.func_74769_h("x") < before.func_74769_h("x") - 100);
        assertTrue(released.func_74769_h("y") < before.func_74769_h("y") - 50);
        // The glide carries the map on after the release.
        until(() -> chart.currentView().func_74769_h("x") < released.func_74769_h("x"));

        var zoom = chart.currentView().func_74769_h("z");
        // Each 120 of wheel zooms by 1.2; the zoom eases toward that target and is accepted within
        // 1 %.
        mouse(empty[0], empty[1], -1, false, 120);
        until(() -> Math.abs(chart.currentView().func_74769_h("z") - zoom * 1.2) < zoom * 0.01);

        var node = node(this.press);
        // Hovering over the ingot-to-plate pattern; the tooltip's first line names the plate.
        mouse(node.screenX(), node.screenY(), -1, false, 0);
        tick();
        assertTrue(GuiUtils.lastTooltip().getFirst().contains("plate"), GuiUtils.lastTooltip().toString());
    }

    @Test
    void clickingAPatternShowsItsSourcesAndExtractTakesEveryCopy() {
        var node = node(this.smelt);
        // A left click on a node selects it; its detail then comes back from the server with one
        // source, the provider.
        click(node.screenX(), node.screenY(), 0);
        var controls = controls();
        until(() -> field(controls, "detail") != null);
        assertEquals(1, ((net.minecraft.nbt.NBTTagCompound) field(controls, "detail")).func_150295_c("sources", Constants.NBT.TAG_COMPOUND).func_74745_c());

        // The action button on a live pattern extracts it: the node goes, a copy of the pattern is
        // in the player's inventory and provider slot 0 is empty.
        clickControl(field(controls, "actionButton"), 0);
        until(() -> node(this.smelt) == null);
        var inventory = ExampleHost.PLAYER.field_71071_by;
        var found = false;
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            found |= ItemStack.func_77989_b(this.smelt, inventory.func_70301_a(i));
        }
        assertTrue(found);
        assertTrue(this.provider.getTerminalPatternInventory().getStackInSlot(0).func_190926_b());
        // The server's report comes back as a timed notice.
        until(() -> ((List<?>) field(controls, "noticeLines")).contains("Extracted 1 patterns (0 skipped)"));
    }

    @Test
    void searchFieldsFindMatchesAndStepThroughThem() {
        var controls = controls();
        Rectangle[] fields = field(controls, "fields");
        // The first field searches inputs: "ingot" matches the press pattern, which consumes
        // ingots, but not the smelt pattern, which only makes them.
        clickControl(fields[0], 0);
        type("ingot");
        var chart = chart();
        until(() -> chart.matchCount() == 1);
        assertEquals(node(this.press), chart.matchAt(0));

        // Only the results, stepping, and selecting the matches.
        Rectangle[] selection = field(controls, "selectionButtons");
        // The selection buttons toggle results-only, select the matches and clear the selection;
        // with one match, next stays on index 0.
        clickControl(selection[0], 0);
        assertTrue(chart.resultsOnly());
        clickControl(field(controls, "next"), 0);
        assertEquals(0, chart.currentMatchIndex());
        clickControl(selection[1], 0);
        assertEquals(1, chart.selectionSize());
        clickControl(selection[2], 0);
        assertEquals(0, chart.selectionSize());
        clickControl(selection[0], 0);
        assertFalse(chart.resultsOnly());

        // Output search narrows as well; an output nothing makes leaves no match.
        clickControl(fields[1], 0);
        type("gold");
        // "gold" in the output field combines with "ingot" in the input field, and no pattern
        // matches both.
        until(() -> chart.matchCount() == 0);
    }

    @Test
    void theViewIsSavedAndRestoredOnReopening() {
        // A third pattern in the provider, then the live filter, a pan and a zoom.
        this.provider.getTerminalPatternInventory().insertItem(2, pattern(ore, plate), false);
        // The third pattern, ore to plate, goes into provider slot 2; the assertions further down
        // expect three live patterns.
        until(() -> node(pattern(ore, plate)) != null);
        var chart = chart();
        Rectangle[] filters = field(controls(), "filterButtons");
        // The third filter button sets filter 2, which the reopened chart must restore.
        clickControl(filters[2], 0);
        mouse(1150, 650, 0, true, 0);
        tick();
        mouse(1100, 600, -1, false, 0);
        tick();
        mouse(1100, 600, 0, false, 0);
        // A short drag, then a wait until glideFrame returns to 0, so the glide has stopped before
        // the zoom is measured.
        until(() -> (long) field(this.screen, "glideFrame") == 0L);
        // Two wheel steps are queued before one tick, so they stack to 1.2 × 1.2 = 1.44 of the
        // fitted zoom, reached once requestedZoom goes back to NaN.
        mouse(1150, 650, -1, false, 120);
        mouse(1150, 650, -1, false, 120);
        var fitted = chart.currentView().func_74769_h("z");
        tick();
        until(() -> Double.isNaN(field(chart, "requestedZoom")));
        assertEquals(fitted * 1.44, chart.currentView().func_74769_h("z"), 1e-9);
        // Within 15 ticks the view reaches the player's saved views on the server, screen open.
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        // The saved view is sent on the way; the server stores it in the player's persisted data
        // under the dispatcher's identity.
        var saved = chart.saveView();
        for (int i = 0; i < 15; i++) {
            tick();
        }
        var stored = ExampleHost.PLAYER.getEntityData().func_74775_l("PlayerPersisted")
                .func_74775_l("ae2:starmapViews").func_74775_l(tile.identity().toString());
        assertEquals(saved.func_74769_h("z"), stored.func_74769_h("z"));
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        assertNull(MC.field_71462_r);

        // Dispatcher B on a grid of its own, out of reach from here: the player goes to it and is
        // taken back with its screen open, which the server then closes, so the Escape that
        // follows is the game's. A reopened shows its patterns and view; B after that its own.
        var world = ExampleHost.SERVER_WORLD;
        var player = ExampleHost.PLAYER;
        // Sixteen blocks along x gives dispatcher B a separate grid.
        var other = POS.func_177982_a(16, 0, 0);
        world.func_175656_a(other, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        var source = new TilePatternProvider();
        world.func_175690_a(other.func_177972_a(EnumFacing.SOUTH), source);
        var melt = pattern(plate, ore);
        source.getTerminalPatternInventory().insertItem(0, melt.func_77946_l(), false);
        world.func_72835_b();
        var here = new double[] {player.field_70165_t, player.field_70163_u, player.field_70161_v};
        // Only x changes; the other coordinates stay as they were, so the player can be put back
        // at exactly the old spot.
        player.func_70107_b(other.func_177958_n(), here[1], here[2]);
        reopen(other, melt);
        player.func_70107_b(here[0], here[1], here[2]);
        // The server has already closed B's screen, so this Escape goes to the game, not to a
        // starmap.
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();

        reopen();
        // Reopened A must restore the saved zoom and pan, the filter and all three live patterns;
        // B, opened afterwards, shows only its own pattern.
        until(() -> chart().saveView().func_74769_h("z") == saved.func_74769_h("z"));
        assertEquals(saved.func_74769_h("x"), chart().saveView().func_74769_h("x"), 1e-9);
        assertEquals(2, chart().filter());
        assertEquals(3, chart().count(0));
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        player.func_70107_b(other.func_177958_n(), here[1], here[2]);
        reopen(other, melt);
        assertEquals(1, chart().count(0));
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        player.func_70107_b(here[0], here[1], here[2]);
        // B and its provider are removed so later tests see only the first grid.
        world.func_175698_g(other);
        world.func_175713_t(other.func_177972_a(EnumFacing.SOUTH));
    }

    @Test
    void rightClickOpensTheEditorAndRightClickOnEmptyMapABlankOne() {
        var node = node(this.press);
        // A right click on a node opens the editor with that pattern's form.
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(editor::isOpen);
        // An editor that is open must have a form.
        assertFalse(editor.isOpen() && field(editor, "form") == null);
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        assertFalse(editor.isOpen());

        // A right click on empty map also opens the editor, with a blank form.
        click(1150, 650, 1);
        until(editor::isOpen);
        assertNotNull(field(editor, "form"));
    }

    @Test
    void anExactAmountSetInTheSubScreenComesBackAndSavingRewritesTheLivePattern() {
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        // panelTime reaches 1 once the slide-in ends, and only then are panel clicks reliable.
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1);
        assertEquals(1, editor.form().inputs().getFirst().amount());

        StarmapEditorPanel board = field(editor, "board");
        List<FakeSlot> slots = field(board, "slots");
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        // A button-2 press on the first input slot opens the amount sub-screen for that slot.
        clickPanel(editor, area.x + slots.getFirst().field_75223_e + 8, area.y + slots.getFirst().field_75221_f + 8, 2);
        assertInstanceOf(GuiSetProcessingPatternAmount.class, MC.field_71462_r);
        // Backspace, '5' and Enter are queued without ticks, and the single tick after them
        // handles all three.
        key(Keyboard.KEY_BACK, '\0');
        key(0, '5');
        key(Keyboard.KEY_RETURN, '\r');
        tick();
        // Back on the same screen, the editor still open with the amount set.
        assertSame(this.screen, MC.field_71462_r);
        assertTrue(editor.isOpen());
        assertEquals(5, editor.form().inputs().getFirst().amount());

        Rectangle save = field(editor, "saveBounds");
        // Saving needs an encoded preview, which arrives from the server some time after the
        // change.
        until(() -> !((ItemStack) field(editor, "preview")).func_190926_b());
        clickPanel(editor, save.getCenterX(), save.getCenterY(), 0);
        until(() -> {
            var stored = this.provider.getTerminalPatternInventory().getStackInSlot(1);
            var details = PatternDetailsHelper.decodePattern(stored, ExampleHost.SERVER_WORLD);
            // Saving rewrites the press pattern in provider slot 1 with an input multiplier of 5.
            return details != null && details.getInputs()[0].getMultiplier() == 5;
        });
    }

    @Test
    void takePaysABlankForTheEncodedPatternAndUploadPutsAChangedCopyInAProvider() {
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        var blank = AEItemKey.of(AEItems.BLANK_PATTERN.asItem());
        // Four blanks in the dispatcher; the wait below also needs the editor's count of them to
        // reach 4.
        tile.getInventory().insert(blank, 4, Actionable.MODULATE, IActionSource.empty());
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1
                && (long) field(editor, "blanks") == 4 && !((ItemStack) field(editor, "preview")).func_190926_b());

        AppEngSlot result = field(editor, "resultSlot");
        // Clicking the result slot encodes the unchanged press pattern onto the cursor and pays
        // one blank, leaving 3.
        clickPanel(editor, result.field_75223_e + 8, result.field_75221_f + 8, 0);
        until(() -> ItemStack.func_77989_b(this.press, ExampleHost.PLAYER.field_71071_by.func_70445_o()));
        assertEquals(3, tile.getInventory().extract(blank, 64, Actionable.SIMULATE, IActionSource.empty()));

        // Twice every amount, then upload: the changed copy goes to the provider with room.
        StarmapEditorPanel board = field(editor, "board");
        SmallTextTooltipButton[] amounts = field(board, "amounts");
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        // amounts[0] doubles every amount, so the one input becomes 2.
        var twice = amounts[0].getTooltipArea();
        clickPanel(editor, area.x + twice.getCenterX(), area.y + twice.getCenterY(), 0);
        assertEquals(2, editor.form().inputs().getFirst().amount());
        Rectangle upload = field(editor, "uploadBounds");
        until(() -> !((ItemStack) field(editor, "preview")).func_190926_b());
        // Upload puts the changed copy into provider slot 2, the first free slot, and pays a
        // second blank, leaving 2.
        clickPanel(editor, upload.getCenterX(), upload.getCenterY(), 0);
        until(() -> {
            var details = PatternDetailsHelper.decodePattern(
                    this.provider.getTerminalPatternInventory().getStackInSlot(2), ExampleHost.SERVER_WORLD);
            return details != null && details.getInputs()[0].getMultiplier() == 2;
        });
        assertEquals(2, tile.getInventory().extract(blank, 64, Actionable.SIMULATE, IActionSource.empty()));
    }

    @Test
    void theVariantPickerOffersEveryPatternOfAnOutputAndOpensThePickedOne() {
        var other = pattern(ore, plate);
        this.provider.getTerminalPatternInventory().insertItem(2, other.func_77946_l(), false);
        until(() -> node(other) != null);
        var node = node(this.press);
        // Two live patterns make plate, so its node counts two variants.
        assertEquals(2, node.variantCount());
        click(node.screenX(), node.screenY(), 0);
        var controls = controls();
        until(() -> field(controls, "detail") != null);
        clickControl(field(controls, "variantButton"), 0);
        StarmapPatternPicker picker = field(this.screen, "patterns");
        assertTrue(picker.isOpen());

        // The other variant's cell of the grid, found by what the grid holds there.
        GridSelectionPopup<StarmapChart.Node> grid = field(picker, "grid");
        var bounds = picker.bounds();
        Rectangle cell = null;
        // Scans the picker pixel by pixel for the grid cell holding the other variant, then makes
        // a 2 by 2 rectangle there, so clickControl aims at (x + 1, y + 1) in half units.
        for (int y = bounds.y; cell == null && y < bounds.getMaxY(); y++) {
            for (int x = bounds.x; cell == null && x < bounds.getMaxX(); x++) {
                if (grid.valueAt(x, y) == node(other)) {
                    cell = new Rectangle(x, y, 2, 2);
                }
            }
        }
        assertNotNull(cell);
        clickControl(cell, 0);
        assertFalse(picker.isOpen());
        // Picking closes the picker and moves the detail to the chosen variant.
        until(() -> field(controls, "detailNode") == node(other));
    }

    /** Another mod's encoder type, with an editor panel that sets the output on a click. */
    private static final ResourceLocation MACHINE = new ResourceLocation("screentest", "machine");

    /**
     * A click replaces the outputs with seven plates and keeps the form's type, inputs and
     * options.
     */
    private static final class MachinePanel implements StarmapEditorPanel {
        @Override
        public void draw(Context context, int mouseX, int mouseY, float partialTicks) {
        }

        @Override
        public boolean mouseClicked(Context context, int mouseX, int mouseY, int button) {
            var form = context.form();
            context.setForm(new StarmapPatternForm(form.type(), form.inputs(),
                    List.of(new GenericStack(AEItemKey.of(plate), 7)), form.options()));
            return true;
        }
    }

    @Test
    void theEncoderTypeSwitchesAndARegisteredTypeGetsItsOwnEditorPanel() {
        // Both encoder registries and the recipe registry are static and survive across tests, so
        // everything is registered once.
        if (StarmapEncoders.get(MACHINE) == null) {
            StarmapEncoders.register(new StarmapEncoder() {
                public ResourceLocation id() {
                    return MACHINE;
                }

                public Icon icon() {
                    return Icon.TAB_PROCESSING;
                }

                // This type never opens an existing pattern and encodes to nothing; the test only
                // switches to it and uses its panel.
                public StarmapPatternForm open(IPatternDetails details) {
                    return null;
                }

                public ItemStack encode(World level, StarmapPatternForm form) {
                    return ItemStack.field_190927_a;
                }

                public boolean accepts(PatternContainer container, IPatternDetails details) {
                    return true;
                }
            });
            StarmapClientEditors.register(MACHINE, MachinePanel::new);
            // A one-wide, two-high recipe, ore above ore, making four plates, for the crafting
            // board's preview to find.
            ForgeRegistries.RECIPES.register(new ShapedRecipes("", 1, 2, NonNullList.func_193580_a(Ingredient.field_193370_a,
                    Ingredient.func_193369_a(new ItemStack(ore)), Ingredient.func_193369_a(new ItemStack(ore))),
                    new ItemStack(plate, 4)).setRegistryName("screentest", "plates"));
        }
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1);
        assertEquals(StarmapEncoders.PROCESSING, editor.form().type());

        // Right-click on the type tab lists the types; the registered one gets its own panel.
        Rectangle mode = field(StarmapEditorPanels.class, "MODE");
        // A right click on the type tab opens the list of types.
        clickPanel(editor, mode.getCenterX(), mode.getCenterY(), 1);
        var index = StarmapEncoders.all().indexOf(StarmapEncoders.get(MACHINE));
        // List rows are 17 apart below an offset of 30 + 4, and + 8 aims at the middle of the
        // registered type's row.
        clickPanel(editor, 80, 30 + 4 + index * 17 + 8, 0);
        assertEquals(MACHINE, editor.form().type());
        assertInstanceOf(MachinePanel.class, field(editor, "board"));
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        clickPanel(editor, area.getCenterX(), area.getCenterY(), 0);
        // The custom panel's click set seven plates as the output.
        assertEquals(7, editor.form().outputs().getFirst().amount());

        // A left click moves on to the next type, wrapping to the first: crafting on the default board.
        for (int i = index + 1; i <= StarmapEncoders.all().size(); i++) {
            // Runs size − index times, which steps from the registered type back to index 0 modulo
            // the list size, where crafting is expected.
            clickPanel(editor, mode.getCenterX(), mode.getCenterY(), 0);
        }
        assertEquals(StarmapEncoders.CRAFTING, editor.form().type());
        assertInstanceOf(StarmapRecipeBoard.class, field(editor, "board"));

        // The ingot carried over is cleared by an empty hand; ore above ore in the 3x3 grid then
        // lets the preview find the recipe and show its result.
        StarmapEditorPanel crafting = field(editor, "board");
        List<FakeSlot> grid = field(crafting, "slots");
        // A click with an empty hand clears the first grid slot, which still held the ingot from
        // the processing form.
        clickPanel(editor, area.x + grid.getFirst().field_75223_e + 8, area.y + grid.getFirst().field_75221_f + 8, 0);
        assertTrue(editor.form().inputs().isEmpty());
        ExampleHost.CLIENT_PLAYER.field_71071_by.func_70437_b(new ItemStack(ore, 5));
        // Slots 1 and 4 are the middle column of rows 0 and 1, ore above ore; each click places
        // one while the hand keeps the five.
        for (int slot : new int[]{1, 4}) {
            clickPanel(editor, area.x + grid.get(slot).field_75223_e + 8, area.y + grid.get(slot).field_75221_f + 8, 0);
        }
        ExampleHost.CLIENT_PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);
        // The form's inputs are indexed by grid slot, so slot 4 holds one ore.
        assertEquals(new GenericStack(AEItemKey.of(ore), 1), editor.form().inputs().get(4));
        // The preview finds the registered recipe and shows four plates.
        until(() -> new GenericStack(AEItemKey.of(plate), 4).equals(field(editor, "result")));
    }

    @Test
    void selectedPatternsAreMultipliedInTheBatchModifier() {
        var controls = controls();
        Rectangle[] selection = field(controls, "selectionButtons");
        // With no search, selecting the matches selects both live patterns; the fourth selection
        // button opens the batch modifier.
        clickControl(selection[1], 0);
        assertEquals(2, chart().selectionSize());
        clickControl(selection[3], 0);
        assertTrue(controls.modifier.isOpen());
        // Multiply by the default factor 2: Apply sits at the bottom right of the panel.
        var bounds = controls.modifier.bounds();
        // Apply is a 72 by 17 button, 167 from the panel's left and 24 above its bottom.
        clickControl(new Rectangle(bounds.x + 167, bounds.y + bounds.height - 24, 72, 17), 0);
        assertFalse(controls.modifier.isOpen());
        until(() -> {
            var patterns = this.provider.getTerminalPatternInventory();
            for (int slot = 0; slot < 2; slot++) {
                var details = PatternDetailsHelper.decodePattern(patterns.getStackInSlot(slot), ExampleHost.SERVER_WORLD);
                // Every input multiplier must reach the default factor 2, in both provider slots.
                if (details == null || details.getInputs()[0].getMultiplier() != 2) {
                    return false;
                }
            }
            return true;
        });

        // Replace, its marks set by clicks alone: a mark takes the carried stack and the cursor
        // keeps it; an empty hand clears it.
        var patterns = this.provider.getTerminalPatternInventory();
        // The rewritten patterns are new keys, so the chart must show them before they can be
        // selected again.
        until(() -> node(patterns.getStackInSlot(0)) != null && node(patterns.getStackInSlot(1)) != null);
        clickControl(selection[1], 0);
        clickControl(selection[3], 0);
        // The Replace tab sits at (65, 21) in the panel.
        clickControl(new Rectangle(bounds.x + 65, bounds.y + 21, 57, 17), 0);
        assertTrue(controls.modifier.replacing());
        var server = (ContainerStarmap) ExampleHost.PLAYER.field_71070_bA;
        var marks = List.of(server.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst(),
                server.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_WITH).getFirst());
        // Each row names the item held and the mark clicked, 0 for the target and 1 for the
        // replacement: ingot into both, then an empty hand clears the replacement and plate goes
        // in, so ingot is replaced by plate.
        var clicks = new Object[][] {{ingot, 0}, {ingot, 1}, {null, 1}, {plate, 1}};
        for (var click : clicks) {
            var held = click[0] == null ? ItemStack.field_190927_a : new ItemStack((Item) click[0]);
            // The held stack is set on the server side before the click; the checks below show the
            // client cursor then holds the same stack.
            ExampleHost.PLAYER.field_71071_by.func_70437_b(held.func_77946_l());
            ExampleHost.PLAYER.func_71113_k();
            clickControl(controls.modifier.ingredientBounds((int) click[1]), 0);
            tick();
            // The mark takes a copy of the held stack, and the cursor keeps its own.
            assertTrue(ItemStack.func_77989_b(held, marks.get((int) click[1]).func_75211_c()));
            assertTrue(ItemStack.func_77989_b(held, ExampleHost.CLIENT_PLAYER.field_71071_by.func_70445_o()));
        }
        clickControl(new Rectangle(bounds.x + 167, bounds.y + bounds.height - 24, 72, 17), 0);
        until(() -> {
            var details = PatternDetailsHelper.decodePattern(this.provider.getTerminalPatternInventory().getStackInSlot(0),
                    ExampleHost.SERVER_WORLD);
            // Replacing ingot with plate turns slot 0's ore-to-ingot pattern into one that outputs
            // plate.
            return details != null && details.getPrimaryOutput().what().equals(AEItemKey.of(plate));
        });
    }

    @Test
    void theEditorsTerminalTakesFromTheNetworkAndTheInventoryPanelPlacesIt() {
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        var key = AEItemKey.of(ingot);
        // Five ingots in the dispatcher's network; the terminal panel must show all five before
        // the click.
        tile.getInventory().insert(key, 5, Actionable.MODULATE, IActionSource.empty());
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapTerminalPanel terminal = field(this.screen, "terminal");
        until(() -> (float) field(this.screen, "panelTime") >= 1 && terminal.amount(key) == 5);

        List<RepoSlot> slots = field(terminal, "slots");
        var slot = slots.stream().filter(s -> s.getEntry() != null && key.equals(s.getEntry().what())).findFirst().orElseThrow();
        int left = field(terminal, "x");
        int top = field(terminal, "y");
        // The slot's middle in panel pixels, + 8 from its corner, scaled into canvas units from
        // the panel's corner.
        click(left + (slot.field_75223_e + 8) * StarmapViewport.PANEL_SCALE, top + (slot.field_75221_f + 8) * StarmapViewport.PANEL_SCALE, 0);
        // A left click takes all five, which leaves nothing of them in the network.
        until(() -> ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190916_E() == 5);
        assertEquals(0, tile.getInventory().extract(key, 64, Actionable.SIMULATE, IActionSource.empty()));

        // The last slot of the third inventory row, in the panel below the map.
        StarmapInventoryPanel bag = field(this.screen, "bag");
        var area = bag.bounds();
        // Column 8 and row 2 of the main inventory: x 8 + 8 × 18 + 8 and y 21 + 2 × 18 + 8. It is
        // inventory index 9 + 2 × 9 + 8 = 35.
        click(area.x + (8 + 8 * 18 + 8) * StarmapViewport.PANEL_SCALE, area.y + (21 + 2 * 18 + 8) * StarmapViewport.PANEL_SCALE, 0);
        until(() -> ExampleHost.PLAYER.field_71071_by.func_70445_o().func_190926_b());
        assertEquals(5, ExampleHost.PLAYER.field_71071_by.func_70301_a(35).func_190916_E());
        ExampleHost.PLAYER.field_71071_by.func_70299_a(35, ItemStack.field_190927_a);
    }

    @Test
    void aMaterialOpensAsANewPatternSavedAsADraftThatTheFilterShowsAndRemoveDeletes() {
        // The ore is only consumed, so it is a material node, and a right click on it opens a new
        // pattern that makes ore.
        var material = chart().findMaterial(AEItemKey.of(ore));
        click(material.screenX(), material.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1);
        assertEquals(AEItemKey.of(ore), editor.form().outputs().getFirst().what());

        // The held item is set as the first input; the hand keeps it.
        ExampleHost.CLIENT_PLAYER.field_71071_by.func_70437_b(new ItemStack(plate, 3));
        // Plates ×3 are held on the client; clicking the first input slot sets them there while
        // the hand keeps them.
        StarmapEditorPanel board = field(editor, "board");
        List<FakeSlot> slots = field(board, "slots");
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        var input = slots.getFirst();
        clickPanel(editor, area.x + input.field_75223_e + 8, area.y + input.field_75221_f + 8, 0);
        assertEquals(new GenericStack(AEItemKey.of(plate), 3), editor.form().inputs().getFirst());
        ExampleHost.CLIENT_PLAYER.field_71071_by.func_70437_b(ItemStack.field_190927_a);

        Rectangle save = field(editor, "saveBounds");
        until(() -> !((ItemStack) field(editor, "preview")).func_190926_b());
        clickPanel(editor, save.getCenterX(), save.getCenterY(), 0);
        // The preview's key identifies the draft on the chart.
        var definition = AEItemKey.of(((ItemStack) field(editor, "preview")));
        until(() -> chart().find(definition, true) != null);
        var chart = chart();
        // count(1) counts drafts, and this is the only one.
        assertEquals(1, chart.count(1));

        // The drafts filter hides the live patterns; the draft's detail removes it.
        var controls = controls();
        Rectangle[] filters = field(controls, "filterButtons");
        click(1150, 650, 0);
        clickControl(filters[1], 0);
        // Filter 1 shows only drafts, which hides the live press pattern.
        assertEquals(1, chart.filter());
        assertFalse(node(this.press).visible());
        var draft = chart.find(definition, true);
        assertTrue(draft.visible());
        click(draft.screenX(), draft.screenY(), 0);
        until(() -> field(controls, "detail") != null);
        // On a draft's detail the action button removes it instead of extracting.
        clickControl(field(controls, "actionButton"), 0);
        until(() -> chart().find(definition, true) == null);
        // The filter goes back to 0 for the tests that follow.
        clickControl(filters[0], 0);
    }

    @Test
    void aServerSwitchAwayAndBackResumesTheEditorWithItsChanges() {
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1);
        StarmapEditorPanel board = field(editor, "board");
        SmallTextTooltipButton[] amounts = field(board, "amounts");
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        var twice = amounts[0].getTooltipArea();
        clickPanel(editor, area.x + twice.getCenterX(), area.y + twice.getCenterY(), 0);
        assertEquals(2, editor.form().inputs().getFirst().amount());

        // The server shows the dispatcher's screen again, as on the way back from another one.
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        var old = this.screen;
        // The server reopens the dispatcher's screen: a new GuiStarmap replaces the old one, and
        // its editor resumes with the doubled amount and the plate output.
        tile.returnToMainContainer(ExampleHost.PLAYER, null);
        this.screen = assertInstanceOf(GuiStarmap.class, MC.field_71462_r);
        assertNotSame(old, this.screen);
        StarmapEditorPanels resumed = field(this.screen, "editor");
        until(() -> resumed.isOpen() && resumed.form() != null && resumed.form().inputs().getFirst().amount() == 2);
        assertEquals(AEItemKey.of(plate), resumed.form().outputs().getFirst().what());
    }

    @Test
    void theTerminalRailCyclesTheSortOrderOnTheServer() {
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        // The sort setting lives on the dispatcher; clicking the rail's sort button must advance
        // it on the server.
        var before = tile.getConfigManager().getSetting(Settings.SORT_BY);
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapTerminalPanel terminal = field(this.screen, "terminal");
        until(() -> (float) field(this.screen, "panelTime") >= 1);
        StarmapTerminalToolbar rail = field(terminal, "toolbar");
        GuiButton sort = field(rail, "sort");
        int left = field(terminal, "x");
        int top = field(terminal, "y");
        click(left + (sort.field_146128_h + 8) * StarmapViewport.PANEL_SCALE,
                top + (sort.field_146129_i + 8) * StarmapViewport.PANEL_SCALE, 0);
        until(() -> tile.getConfigManager().getSetting(Settings.SORT_BY) != before);
        // The next order wraps: from the last one the setting goes back to ordinal 0.
        assertEquals(SortOrder.values()[(before.ordinal() + 1) % SortOrder.values().length],
                tile.getConfigManager().getSetting(Settings.SORT_BY));
    }

    @Test
    void uploadToAProviderChosenInTheOverlay() {
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        tile.getInventory().insert(AEItemKey.of(AEItems.BLANK_PATTERN.asItem()), 4, Actionable.MODULATE,
                IActionSource.empty());
        // A second provider below the dispatcher, named "Chosen", so the overlay lists two
        // providers.
        var below = new TilePatternProvider() {
            @Override
            public PatternContainerGroup getTerminalGroup() {
                return new PatternContainerGroup(new TextComponentString("Chosen"));
            }
        };
        ExampleHost.SERVER_WORLD.func_175690_a(POS.func_177972_a(EnumFacing.DOWN), below);
        ExampleHost.SERVER_WORLD.func_72835_b();
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(() -> editor.isOpen() && (float) field(this.screen, "panelTime") >= 1);
        StarmapEditorPanel board = field(editor, "board");
        SmallTextTooltipButton[] amounts = field(board, "amounts");
        Rectangle area = field(StarmapEditorPanels.class, "BOARD");
        var twice = amounts[0].getTooltipArea();
        clickPanel(editor, area.x + twice.getCenterX(), area.y + twice.getCenterY(), 0);
        until(() -> !((ItemStack) field(editor, "preview")).func_190926_b());

        // A right click on upload asks for the providers; the overlay lists them by name.
        Rectangle upload = field(editor, "uploadBounds");
        clickPanel(editor, upload.getCenterX(), upload.getCenterY(), 1);
        var picker = editor.providerPicker();
        List<?> providers = field(picker, "providers");
        until(() -> picker.isVisible() && providers.size() == 2);
        int row = 0;
        // Finds which row holds "Chosen"; with two rows the other one is row 1 − row.
        while (!((String) accessor(providers.get(row), "name")).contains("Chosen")) {
            row++;
        }
        var bounds = picker.getBounds();
        // Below the picker's top edge come three header offsets, 4 + 12 + 12, then a 2-pixel gap
        // before the list; rows are 12 high, + 6 aims at a row's middle and x + 90 lands inside
        // it.
        int listTop = bounds.y + 4 + 12 + 12 + 2;
        // The rows' tooltips tell the providers apart by where they are.
        mouse((bounds.x + 90) * StarmapViewport.PANEL_SCALE, (listTop + (1 - row) * 12 + 6) * StarmapViewport.PANEL_SCALE, -1, false, 0);
        tick();
        // The other row's tooltip gives the first provider's position, one south of the dispatcher
        // at (−2, 1, −3).
        assertTrue(GuiUtils.lastTooltip().getFirst().contains(" [-2, 1, -2]"), GuiUtils.lastTooltip().toString());
        click((bounds.x + 90) * StarmapViewport.PANEL_SCALE, (listTop + row * 12 + 6) * StarmapViewport.PANEL_SCALE, 0);
        until(() -> {
            var details = PatternDetailsHelper.decodePattern(below.getTerminalPatternInventory().getStackInSlot(0),
                    ExampleHost.SERVER_WORLD);
            return details != null && details.getInputs()[0].getMultiplier() == 2;
        });
        // The upload went only to the chosen provider; the first provider's free slot stays empty.
        assertTrue(this.provider.getTerminalPatternInventory().getStackInSlot(2).func_190926_b());
    }
}
