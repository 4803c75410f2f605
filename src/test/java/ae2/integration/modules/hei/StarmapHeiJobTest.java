/*
 * Exercises HEI against the pattern starmap, starting from the mod's normal start-up. Before all
 * tests a shaped recipe turning two planks into four sticks is registered. Before each test a
 * fresh dispatcher is placed at POS and right-clicked, opening a ContainerStarmap for the server
 * player and a GuiStarmap on the client. Tests then act through HEI's runtime: the "+" recipe
 * transfer, ghost drags onto the screen, exclusion areas and drawn frames. The server's replies
 * are read as events queued on the client's container, and frames() advances server, client and
 * rendering together.
 */
package ae2.integration.modules.hei;

import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.PlayerActions;
import ae2.api.config.Actionable;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.client.gui.me.common.PinnedKeys;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.starmap.GuiStarmap;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.slot.FakeSlot;
import ae2.core.definitions.AEBlocks;
import ae2.core.localization.ItemModText;
import ae2.integration.modules.hei.target.TextFieldTarget;

import examplehost.ExampleHost;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import mezz.jei.JustEnoughItems;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.wrapper.ICraftingRecipeWrapper;
import mezz.jei.gui.recipes.RecipeLayout;
import mezz.jei.runtime.JeiRuntime;
import mezz.jei.transfer.RecipeTransferErrorTooltip;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** HEI on the starmap, from the mod's start, with the dispatcher opened by a right click. */
class StarmapHeiJobTest {
    private static final BlockPos POS = new BlockPos(2, 1, -1);
    /**
     * The stick recipe's registry name; crafting layouts below pass it as their recipe id.
     */
    private static final ResourceLocation STICKS = new ResourceLocation("ae2test", "heitest_sticks");
    private static Item plank;
    private static Item stick;

    private JeiRuntime runtime;
    private ContainerStarmap client;
    private GuiStarmap screen;

    @BeforeAll
    static void start() {
        ExampleHost.start();
        plank = item("heitest_plank");
        stick = item("heitest_stick");
        var planks = Ingredient.func_193369_a(new ItemStack(plank));
        ForgeRegistries.RECIPES.register(new ShapedRecipes("", 1, 2, NonNullList.func_193580_a(Ingredient.field_193370_a,
                planks, planks), new ItemStack(stick, 4)).setRegistryName(STICKS));
    }

    @BeforeEach
    void open() {
        var block = AEBlocks.PATTERN_STARMAP_DISPATCHER.block();
        // The position is cleared first so each test gets a newly placed dispatcher rather than
        // one left by an earlier test.
        ExampleHost.SERVER_WORLD.func_175698_g(POS);
        ExampleHost.SERVER_WORLD.func_175656_a(POS, block.func_176223_P());
        assertEquals(EnumActionResult.SUCCESS, PlayerActions.rightClick(POS));
        // The right click must open the starmap container on the server and its screen on the
        // client; the screen's container is the client side.
        assertInstanceOf(ContainerStarmap.class, ExampleHost.PLAYER.field_71070_bA);
        this.screen = assertInstanceOf(GuiStarmap.class, Minecraft.func_71410_x().field_71462_r);
        this.client = this.screen.getContainer();
        ExampleHost.SERVER_WORLD.func_72835_b();
        this.runtime = JustEnoughItems.getRuntime();
    }

    @AfterEach
    void close() {
        // Pinned keys are static client state, so they are cleared or a pin made in one test would
        // still show in the next.
        PinnedKeys.getPinnedKeys().clear();
        Minecraft.func_71410_x().func_147108_a(null);
    }

    /** The client's next event of the kind, after the server's ticks; null when none came. */
    @Nullable
    private NBTTagCompound events(String kind) {
        // Three server ticks run before reading, so the server has handled what the client sent
        // and queued its reply.
        for (int i = 0; i < 3; i++)
            ExampleHost.SERVER_WORLD.func_72835_b();
        NBTTagCompound found = null;
        // Every queued event is drained, not just the first match, so a later call sees only
        // events that came after this one. When several events of the kind arrive, the first is
        // kept.
        for (var event = this.client.pollEvent(); event != null; event = this.client.pollEvent())
            if (found == null && kind.equals(event.func_74779_i("event")))
                found = event;
        return found;
    }

    /**
     * Output slots take indices 0 to outputs.size() - 1 and input slots follow. An empty ItemStack
     * input still gets its slot, with no ingredient list, so grid positions are kept. For example,
     * one output and nine inputs give input slots 1 to 9.
     */
    private static RecipeLayout layout(String category, @Nullable ResourceLocation id, List<ItemStack> outputs,
            List<ItemStack> inputs) {
        var layout = new RecipeLayout(() -> category, new ICraftingRecipeWrapper() {
            @Override
            public ResourceLocation getRegistryName() {
                // A null id stands for a recipe with no registry name, as the processing layouts
                // use.
                return id;
            }
        });
        var slots = layout.getItemStacks();
        for (int i = 0; i < outputs.size(); i++) {
            slots.init(i, false);
            slots.set(i, List.of(outputs.get(i)));
        }
        for (int i = 0; i < inputs.size(); i++) {
            slots.init(outputs.size() + i, true);
            slots.set(outputs.size() + i, inputs.get(i).func_190926_b() ? List.of() : List.of(inputs.get(i)));
        }
        return layout;
    }

    private static GenericStack stack(Item item, int amount) {
        return GenericStack.fromItemStack(new ItemStack(item, amount));
    }

    @Test
    void plusOnACraftingRecipeOpensItInTheEditor() {
        var e = ItemStack.field_190927_a;
        var layout = layout("minecraft.crafting", STICKS, List.of(new ItemStack(stick, 4)),
                List.of(new ItemStack(plank, 2), e, e, new ItemStack(plank), e, e, e, e, e));
        // Hovering only checks; nothing reaches the server.
        assertNull(this.runtime.transferRecipe(layout, false));
        assertNull(events("editor"));

        // With true the recipe goes to the server, which answers with an "editor" event holding
        // the form to open.
        assertNull(this.runtime.transferRecipe(layout, true));
        var editor = events("editor");
        assertNotNull(editor);
        assertEquals("unsaved", editor.func_74779_i("origin"));
        var form = StarmapPatternForm.read(editor.func_74775_l("form"));
        assertEquals(StarmapEncoders.CRAFTING, form.type());
        assertEquals(stack(stick, 4), form.outputs().getFirst());
        // The grid keeps its positions, one item each.
        assertEquals(stack(plank, 1), form.inputs().get(0));
        assertNull(form.inputs().get(1));
        assertEquals(stack(plank, 1), form.inputs().get(3));
    }

    @Test
    void plusOnAProcessingRecipeOpensItInTheEditorWithItsAmounts() {
        // A smelting layout without a registry name becomes a processing form. It keeps the input
        // amount of 3 and the output amount of 2, and stores its category in the form's options.
        var layout = layout("minecraft.smelting", null, List.of(new ItemStack(stick, 2)),
                List.of(new ItemStack(plank, 3)));
        assertNull(this.runtime.transferRecipe(layout, true));
        var editor = events("editor");
        assertNotNull(editor);
        var form = StarmapPatternForm.read(editor.func_74775_l("form"));
        assertEquals(StarmapEncoders.PROCESSING, form.type());
        assertEquals(List.of(stack(plank, 3)), form.inputs());
        assertEquals(List.of(stack(stick, 2)), form.outputs());
        assertEquals("minecraft.smelting", form.options().func_74779_i("category"));
    }

    @Test
    void recipesThatCannotBePatternsAreRefusedWithTheirErrors() {
        // 28 outputs do not fit (inputs would merge by key, outputs never do).
        var many = new ItemStack[28];
        Arrays.fill(many, new ItemStack(stick));
        var tooLarge = this.runtime.transferRecipe(
                layout("minecraft.smelting", null, List.of(many), List.of(new ItemStack(plank))), true);
        // The refusal is the tooltip error carrying the localized too-large text, not an internal
        // error.
        assertEquals(new RecipeTransferErrorTooltip(ItemModText.RecipeTooLarge.getLocal()), tooLarge);
        // Fuel pages, recipes without outputs and recipes without inputs describe no pattern.
        assertSame(IRecipeTransferError.Type.INTERNAL, this.runtime.transferRecipe(
                layout("minecraft.fuel", null, List.of(), List.of(new ItemStack(plank))), false).getType());
        assertSame(IRecipeTransferError.Type.INTERNAL, this.runtime.transferRecipe(
                layout("minecraft.smelting", null, List.of(), List.of(new ItemStack(plank))), false).getType());
        assertSame(IRecipeTransferError.Type.INTERNAL, this.runtime.transferRecipe(
                layout("minecraft.crafting", null, List.of(new ItemStack(stick)), List.of()), false).getType());
        // The oversized recipe was sent with true, yet was refused before any editor event came
        // back.
        assertNull(events("editor"));
    }

    /**
     * Each frame runs one server tick, one client tick and one drawn frame, then sleeps 50 ms, the
     * length of a game tick at 20 ticks per second. That lets time-driven parts of the screen,
     * such as the editor sliding in, advance.
     */
    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            ExampleHost.SERVER_WORLD.func_72835_b();
            Minecraft.func_71410_x().func_71407_l();
            Minecraft.func_71410_x().drawFrame(0);
            Thread.sleep(50);
        }
    }

    /** The texture bound when the screen's background is done, just after the HEI overlay's. */
    public static final class BackgroundWatch {
        /**
         * Static and overwritten on every background event, so callers reset it to null and draw
         * one frame to learn what that frame bound.
         */
        static ResourceLocation bound;

        @SubscribeEvent
        public void onBackground(GuiScreenEvent.BackgroundDrawnEvent event) {
            bound = Minecraft.func_71410_x().func_110434_K().bound();
        }
    }

    private static Point centre(Rectangle area) {
        // Integer division rounds the centre down; for a 10 by 7 area at (0, 0) the point is (5,
        // 3).
        return new Point(area.x + area.width / 2, area.y + area.height / 2);
    }

    private static boolean holds(@Nullable Object ingredient, Item item, int count) {
        // False for null or for anything not an ItemStack, and the count must match exactly.
        return ingredient instanceof ItemStack stack && stack.func_77973_b() == item && stack.func_190916_E() == count;
    }

    @Test
    void heiKeepsClearOfThePanelsAndDrawsItsOverlayBesideThem() throws InterruptedException {
        MinecraftForge.EVENT_BUS.register(new BackgroundWatch());
        frames(2);
        // toggleJei flips the state, so it is only called when HEI is off for the starmap.
        if (!this.screen.jeiEnabled())
            this.screen.toggleJei();
        assertFalse(this.runtime.getExclusionAreas().isEmpty());
        // HEI's exclusion areas are exactly the screen's own panels, so its list stays clear of
        // them.
        assertEquals(this.screen.jeiExclusions(), this.runtime.getExclusionAreas());
        BackgroundWatch.bound = null;
        frames(1);
        assertEquals(new ResourceLocation("ae2", "textures/guis/starmap/jei_background.png"), BackgroundWatch.bound);
        // The screen is 480 wide: side strips of 15% are 72, raised to 90; the list takes the right.
        var list = this.runtime.getIngredientListOverlay().ae2$getDisplayArea();
        // 480 - 90 + 4 puts the list's left edge at 394.
        assertEquals(480 - 90 + 4, list.x);
        // Over the list, its own ingredient is the one under the mouse.
        assertInstanceOf(ItemStack.class, this.runtime.getIngredientUnderMouse(list.x + 1, list.y + 1));

        // Turned off on the starmap, HEI gets no areas and shows no overlay.
        this.screen.toggleJei();
        assertEquals(List.of(), this.runtime.getExclusionAreas());
        BackgroundWatch.bound = null;
        frames(1);
        assertNull(this.runtime.getIngredientUnderMouse(list.x + 1, list.y + 1));
        assertFalse(this.runtime.getIngredientListOverlay().isListDisplayed());
        assertNotEquals(new ResourceLocation("ae2", "textures/guis/starmap/jei_background.png"), BackgroundWatch.bound);
    }

    @Test
    void anImportedRecipeShowsInTheEditorAndTakesGhostDrops() throws InterruptedException {
        // Planks in the network, pinned: the terminal beside the editor gets a pinned row whose
        // other slots are free pins.
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        // Ten planks are inserted with Actionable.MODULATE, so the insert is carried out rather
        // than only simulated.
        tile.getInventory().insert(AEItemKey.of(plank), 10, Actionable.MODULATE, IActionSource.empty());
        PinnedKeys.pinKey(AEItemKey.of(plank), PinnedKeys.PinReason.USER);
        frames(2);
        if (!this.screen.jeiEnabled())
            this.screen.toggleJei();
        var e = ItemStack.field_190927_a;
        assertNull(this.runtime.transferRecipe(layout("minecraft.crafting", STICKS, List.of(new ItemStack(stick, 4)),
                List.of(new ItemStack(plank), e, e, new ItemStack(plank), e, e, e, e, e)), true));
        // The editor slides in over a few frames.
        frames(12);
        // The first nine areas are the editor's crafting grid slots in order; those after them
        // belong to the terminal's free pins.
        var areas = this.screen.ghostAreas(stack(stick, 1));
        var grid = areas.subList(0, 9);
        var first = centre(grid.get(0));
        var second = centre(grid.get(1));
        // The imported recipe had a plank at grid positions 0 and 3, one each, so position 0 holds
        // one plank and position 1 holds nothing.
        assertTrue(holds(this.runtime.getIngredientUnderMouse(first.x, first.y), plank, 1));
        assertNull(this.runtime.getIngredientUnderMouse(second.x, second.y));

        // A stick dragged out of HEI onto the empty second slot sets it.
        assertTrue(this.runtime.startGhostDrag(new ItemStack(stick, 5)));
        assertTrue(this.runtime.dropGhost(second.x, second.y));
        // Though five sticks were dragged, the grid slot takes one, as it did for the imported
        // planks.
        assertTrue(holds(this.runtime.getIngredientUnderMouse(second.x, second.y), stick, 1));

        // Dropped on a search field, an item types its name there.
        var field = this.screen.getTextFields()[0];
        // The target's area is mapped through textFieldBounds before its centre is taken, so the
        // drop point is in screen coordinates.
        var at = centre(this.screen.textFieldBounds(new TextFieldTarget<>(this.screen, field).getArea()));
        this.runtime.startGhostDrag(new ItemStack(plank));
        assertTrue(this.runtime.dropGhost(at.x, at.y));
        assertEquals(new ItemStack(plank).func_82833_r(), field.func_146179_b());

        // Dropped on a free pin of the terminal, a stick is pinned there by the player.
        assertTrue(areas.size() > 9);
        // Index 9 is the first area past the grid, one of the terminal's free pins.
        var pin = centre(areas.get(9));
        this.runtime.startGhostDrag(new ItemStack(stick));
        assertTrue(this.runtime.dropGhost(pin.x, pin.y));
        assertEquals(PinnedKeys.PinReason.USER, PinnedKeys.getPinReason(AEItemKey.of(stick)));
    }

    /** A left click of the host's mouse at a GUI point of the 480x270 screen (display scale 4). */
    private static void click(Point at) {
        // GUI points are scaled by 4 to host pixels, and y is flipped because LWJGL's mouse counts
        // y up from the bottom. For the point (10, 20), x is 10 * 4 + 2 = 42 and y is (270 - 20 -
        // 1) * 4 + 1 = 997. The small offsets land inside that point's 4 by 4 block of pixels.
        int x = at.x * 4 + 2;
        int y = (270 - at.y - 1) * 4 + 1;
        // A move with no button, then a press and a release of button 0; the client tick that
        // follows reads these queued events.
        Mouse.addEvent(x, y, -1, false, 0);
        Mouse.addEvent(x, y, 0, true, 0);
        Mouse.addEvent(x, y, 0, false, 0);
        Minecraft.func_71410_x().func_71407_l();
    }

    @Test
    void aDropOnAReplacementMarkReachesTheServer() throws InterruptedException {
        // A draft on the map to select and modify.
        var tile = AEBlocks.PATTERN_STARMAP_DISPATCHER.block().getTileEntity(ExampleHost.SERVER_WORLD, POS);
        // A processing pattern turning one plank into one stick is set as a draft, giving the map
        // something to select and modify.
        tile.replaceDraft(null, AEItemKey.of(PatternDetailsHelper.encodeProcessingPattern(List.of(stack(plank, 1)),
                List.of(stack(stick, 1)), "minecraft.smelting")));
        frames(4);
        if (!this.screen.jeiEnabled())
            this.screen.toggleJei();
        // The selection bar's "select visible" and "modify" buttons, then the modifier's replace
        // mode (its second mode button, at 65,21 and 57 wide in the panel's 112-high layout).
        var bar = this.screen.jeiExclusions();
        // The bar is captured before these clicks, so the panel that opens can be told apart from
        // it below.
        click(centre(bar.get(1)));
        click(centre(bar.get(3)));
        var modifier = this.screen.jeiExclusions().stream().filter(area -> !bar.contains(area)).findFirst().orElseThrow();
        // unit scales the panel's 112-high layout to its size on screen. 93 is 65 plus half of 57,
        // rounded down, the middle of the mode button's width, and 27 is 6 below its top at 21.
        // With a panel 224 high, unit is 2 and the click lands 186 across and 54 down from the
        // panel's corner.
        double unit = modifier.height / 112.0;
        click(new Point(modifier.x + (int) (93 * unit), modifier.y + (int) (27 * unit)));
        var marks = this.screen.ghostAreas(stack(stick, 1));
        assertEquals(2, marks.size());

        this.runtime.startGhostDrag(new ItemStack(stick, 3));
        var with = centre(marks.get(1));
        assertTrue(this.runtime.dropGhost(with.x, with.y));
        var server = (ContainerStarmap) ExampleHost.PLAYER.field_71070_bA;
        // The server's replace-with slot takes all three sticks, unlike the crafting grid slot,
        // which kept one.
        var mark = (FakeSlot) server.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_WITH).getFirst();
        assertTrue(holds(mark.getRawStack(), stick, 3));
    }
}
