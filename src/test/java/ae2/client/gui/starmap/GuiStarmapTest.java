package ae2.client.gui.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.definitions.AEBlocks;
import ae2.tile.crafting.TilePatternProvider;

import examplehost.ExampleHost;

import java.awt.Rectangle;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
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
    private static final BlockPos POS = new BlockPos(-2, 1, -3);
    private static final Minecraft MC = Minecraft.func_71410_x();
    private static Item ore;
    private static Item ingot;
    private static Item plate;

    private ItemStack smelt;
    private ItemStack press;
    private TilePatternProvider provider;
    private GuiStarmap screen;

    private static Item item(String name) {
        var item = new Item().func_77655_b("screentest." + name).setRegistryName("screentest", name);
        ForgeRegistries.ITEMS.register(item);
        return item;
    }

    private static ItemStack pattern(Item input, Item output) {
        return PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(input), 1)),
                List.of(new GenericStack(AEItemKey.of(output), 1)), "");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            var field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One host tick on both sides, then one frame. */
    static void tick() {
        ExampleHost.SERVER_WORLD.func_72835_b();
        MC.func_71407_l();
        MC.drawFrame(0);
    }

    /** Ticks and frames, with time passing, until the condition holds (or fails after 80). */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            tick();
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Display pixels (y up) of a point on the 1536x864 virtual canvas of a 1920x1080 display. */
    static void mouse(double x, double y, int button, boolean pressed, int wheel) {
        Mouse.addEvent((int) Math.round(x * 1.25), 1079 - (int) Math.round(y * 1.25), button, pressed, wheel);
    }

    static void click(double x, double y, int button) {
        mouse(x, y, button, true, 0);
        mouse(x, y, button, false, 0);
        tick();
    }

    /** A click on a rectangle of the controls, which are laid out at half the virtual scale. */
    static void clickControl(Rectangle half, int button) {
        click(half.getCenterX() * 2, half.getCenterY() * 2, button);
    }

    static void type(String text) {
        for (var c : text.toCharArray()) {
            Keyboard.addEvent(0, c, true);
        }
        tick();
    }

    StarmapChart chart() {
        return field(this.screen, "chart");
    }

    StarmapChart.Node node(ItemStack pattern) {
        return chart().find(AEItemKey.of(pattern), false);
    }

    StarmapControls controls() {
        return field(this.screen, "controls");
    }

    @BeforeEach
    void open() {
        ExampleHost.start();
        if (ore == null) {
            ore = item("ore");
            ingot = item("ingot");
            plate = item("plate");
        }
        this.smelt = pattern(ore, ingot);
        this.press = pattern(ingot, plate);
        var world = ExampleHost.SERVER_WORLD;
        world.func_175698_g(POS);
        world.func_175656_a(POS, AEBlocks.PATTERN_STARMAP_DISPATCHER.block().func_176223_P());
        this.provider = new TilePatternProvider();
        world.func_175690_a(POS.func_177972_a(EnumFacing.SOUTH), this.provider);
        this.provider.getTerminalPatternInventory().insertItem(0, this.smelt.func_77946_l(), false);
        this.provider.getTerminalPatternInventory().insertItem(1, this.press.func_77946_l(), false);
        world.func_72835_b();
        this.screen = reopen();
    }

    GuiStarmap reopen() {
        var block = AEBlocks.PATTERN_STARMAP_DISPATCHER.block();
        assertTrue(block.func_180639_a(ExampleHost.SERVER_WORLD, POS, block.func_176223_P(), ExampleHost.PLAYER,
                EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        var opened = assertInstanceOf(GuiStarmap.class, MC.field_71462_r);
        assertInstanceOf(ContainerStarmap.class, ExampleHost.CLIENT_PLAYER.field_71070_bA);
        this.screen = opened;
        until(() -> node(this.press) != null && node(this.press).visible());
        return opened;
    }

    @AfterEach
    void close() {
        // Escape closes an open editor first, then the screen.
        for (int i = 0; i < 3 && MC.field_71462_r != null; i++) {
            Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
            tick();
        }
        assertNull(MC.field_71462_r);
        tick();
    }

    @Test
    void openingLoadsTheChartInItsSlicesAndDrawsFrames() {
        var chart = chart();
        assertTrue(node(this.smelt).visible());
        assertEquals(2, chart.count(0));
        // The ore is only consumed, so it is a material node; the ingot links the two patterns.
        assertNotNull(chart.findMaterial(AEItemKey.of(ore)));
        assertEquals(node(this.smelt).geometry(), chart.hit(node(this.smelt).screenX(), node(this.smelt).screenY()).geometry());
    }

    @Test
    void dragPansWithAGlideTheWheelZoomsAndHoverShowsTheTooltip() {
        var chart = chart();
        var empty = new double[]{1150, 650};
        assertNull(chart.hit(empty[0], empty[1]));
        var before = chart.currentView();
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
        mouse(empty[0], empty[1], -1, false, 120);
        until(() -> Math.abs(chart.currentView().func_74769_h("z") - zoom * 1.2) < zoom * 0.01);

        var node = node(this.press);
        mouse(node.screenX(), node.screenY(), -1, false, 0);
        tick();
        assertTrue(GuiUtils.lastTooltip().getFirst().contains("plate"), GuiUtils.lastTooltip().toString());
    }

    @Test
    void clickingAPatternShowsItsSourcesAndExtractTakesEveryCopy() {
        var node = node(this.smelt);
        click(node.screenX(), node.screenY(), 0);
        var controls = controls();
        until(() -> field(controls, "detail") != null);
        assertEquals(1, ((net.minecraft.nbt.NBTTagCompound) field(controls, "detail")).func_150295_c("sources", 10).func_74745_c());

        clickControl(field(controls, "actionButton"), 0);
        until(() -> node(this.smelt) == null);
        var inventory = ExampleHost.PLAYER.field_71071_by;
        var found = false;
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            found |= ItemStack.func_77989_b(this.smelt, inventory.func_70301_a(i));
        }
        assertTrue(found);
        assertTrue(this.provider.getTerminalPatternInventory().getStackInSlot(0).func_190926_b());
    }

    @Test
    void searchFieldsFindMatchesAndStepThroughThem() {
        var controls = controls();
        Rectangle[] fields = field(controls, "fields");
        clickControl(fields[0], 0);
        type("ingot");
        var chart = chart();
        until(() -> chart.matchCount() == 1);
        assertEquals(node(this.press), chart.matchAt(0));

        // Output search narrows as well; an output nothing makes leaves no match.
        clickControl(fields[1], 0);
        type("gold");
        until(() -> chart.matchCount() == 0);
    }

    @Test
    void theViewIsSavedAndRestoredOnReopening() {
        var chart = chart();
        mouse(1150, 650, -1, false, 120);
        mouse(1150, 650, -1, false, 120);
        var fitted = chart.currentView().func_74769_h("z");
        until(() -> chart.currentView().func_74769_h("z") > fitted * 1.4);
        for (int i = 0; i < 15; i++) {
            tick();
        }
        var saved = chart.saveView();
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        assertNull(MC.field_71462_r);

        reopen();
        until(() -> chart().saveView().func_74769_h("z") == saved.func_74769_h("z"));
        assertEquals(saved.func_74769_h("x"), chart().saveView().func_74769_h("x"), 1e-9);
    }

    @Test
    void rightClickOpensTheEditorAndRightClickOnEmptyMapABlankOne() {
        var node = node(this.press);
        click(node.screenX(), node.screenY(), 1);
        StarmapEditorPanels editor = field(this.screen, "editor");
        until(editor::isOpen);
        assertFalse(editor.isOpen() && field(editor, "form") == null);
        Keyboard.addEvent(Keyboard.KEY_ESCAPE, '\0', true);
        tick();
        assertFalse(editor.isOpen());

        click(1150, 650, 1);
        until(editor::isOpen);
        assertNotNull(field(editor, "form"));
    }
}
