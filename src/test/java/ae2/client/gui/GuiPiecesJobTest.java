/*
 * Tests three GUI pieces on a minimal AEBaseGui shown on the host's client: hover hit-testing in
 * the table renderer, the pattern slot's read-only display of a pattern's output, and the left and
 * right clicks of the upload button. start registers two bare items once for the class. container
 * builds a throwaway container whose slots are tagged as encoded patterns, and show makes a Screen
 * around it the current one. click queues raw mouse events that the next client tick turns into
 * one GUI click.
 */
package ae2.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.me.crafting.AbstractTableRenderer;
import ae2.client.gui.me.patternaccess.GuiPatternSlot;
import ae2.client.gui.me.patternaccess.PatternContainerEntry;
import ae2.client.gui.me.patternencode.PatternUploadButton;
import ae2.client.gui.style.GuiStyleManager;
import ae2.container.AEBaseContainer;
import ae2.container.GuiIds;
import ae2.container.SlotSemantics;

import examplehost.ExampleHost;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** The table renderer, the pattern slot and the upload button on a screen of the host. */
class GuiPiecesJobTest {
    /**
     * Bare items in a test namespace, registered once in start; the table and slot tests tell
     * entries apart by which of the two a key holds.
     */
    static final Item ORE = new Item().setRegistryName("guitest", "ore");
    static final Item INGOT = new Item().setRegistryName("guitest", "ingot");

    static Minecraft mc;

    @BeforeAll
    static void start() {
        ExampleHost.start();
        ForgeRegistries.ITEMS.register(ORE);
        ForgeRegistries.ITEMS.register(INGOT);
        mc = Minecraft.func_71410_x();
    }

    /**
     * A concrete screen with the terminal style document, plus a way to add a button after the
     * screen is built.
     */
    static final class Screen extends AEBaseGui<AEBaseContainer> {
        Screen(AEBaseContainer container) {
            super(container, ExampleHost.CLIENT_PLAYER.field_71071_by,
                    GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json"));
        }

        void add(PatternUploadButton button) {
            // The button goes into the screen's own inherited list, so the screen's normal click
            // handling reaches it.
            this.field_146292_n.add(button);
        }
    }

    /**
     * An anonymous subclass, so the instance initializer can call addSlot; called with no slots it
     * gives an empty container.
     */
    static AEBaseContainer container(GuiPatternSlot... slots) {
        return new AEBaseContainer(GuiIds.GuiKey.IO_PORT, ExampleHost.CLIENT_PLAYER.field_71071_by, new Object()) {
            {
                for (var slot : slots) {
                    addSlot(slot, SlotSemantics.ENCODED_PATTERN);
                }
            }
        };
    }

    static Screen show(AEBaseContainer container) {
        var screen = new Screen(container);
        mc.func_147108_a(screen);
        return screen;
    }

    /** A press and release at GUI coordinates, as the mouse device reports them on the next tick. */
    static void click(int x, int y, int button) {
        // Converts GUI coordinates to display pixels: multiply by the GUI scale, aim at the middle
        // of the scaled pixel, and flip y because the device counts y from the bottom.
        var resolution = new ScaledResolution(mc);
        int scale = resolution.func_78325_e();
        // With scale 2, x 44 becomes 88 + 1 = 89.
        int displayX = x * scale + scale / 2;
        // With scale 2, y 34 becomes the display height minus 68, minus 1 for the pixel middle,
        // minus 1 for the bottom row, so height − 70.
        int displayY = mc.field_71440_d - y * scale - scale / 2 - 1;
        Mouse.addEvent(displayX, displayY, button, true, 0);
        Mouse.addEvent(displayX, displayY, button, false, 0);
        // Both events are queued before this single tick, which handles them as one press and
        // release.
        mc.func_71407_l();
    }

    @Test
    void tableRendererHoversTheCellUnderTheMouseWithinItsRows() {
        var screen = show(container());
        List<String> entries = List.of("a", "b", "c", "d", "e", "f", "g");
        // Two visible rows; the cell positions in the comments below imply three columns 68 apart
        // and rows 23 apart, so entry n sits at row n / 3, column n % 3.
        var table = new AbstractTableRenderer<String>(screen, 10, 20, 2) {
            protected List<String> getEntryDescription(String entry) {
                return List.of(entry, entry + entry);
            }

            protected AEKey getEntryKey(String entry) {
                // Only "f" maps to the ingot, so the key of the hovered stack shows which entry
                // was hit.
                return AEItemKey.of(entry.equals("f") ? INGOT : ORE);
            }

            protected List<ITextComponent> getEntryTooltip(String entry) {
                return List.of(new TextComponentString("tip " + entry));
            }
        };
        // Row 1, column 2 is entry 5 ("f"): its cell starts at 10 + 2 * 68 and 20 + 23.
        table.render(150, 50, entries, 0);
        // The mouse at (150, 50) falls in column (150 − 10) / 68 = 2 and row (50 − 20) / 23 = 1,
        // which is entry 1 × 3 + 2 = 5.
        assertEquals("f", table.getHoveredEntry());
        assertEquals("tip f", table.getHoveredTooltip().getFirst().func_150260_c());
        var hovered = table.getHoveredStack();
        // The hovered stack holds the entry's key with amount 0.
        assertEquals(new GenericStack(AEItemKey.of(INGOT), 0), hovered.stack());
        // The bounds are the cell's corner (146, 43) shifted by the GUI origin into screen
        // coordinates, 67 by 22, one pixel less than the 68 by 23 spacing.
        assertEquals(new Rectangle(screen.getGuiLeft() + 146, screen.getGuiTop() + 43, 67, 22), hovered.bounds());
        // Scrolled one row down, the same cell would be entry 8, past the end; a third row is
        // never drawn.
        table.render(150, 50, entries, 1);
        // Scrolled one row, the same cell is entry (1 + 1) × 3 + 2 = 8, past the last index 6, so
        // nothing is hovered and no stack is reported.
        assertNull(table.getHoveredEntry());
        assertNull(table.getHoveredStack());
        // y = 20 + 46 + 5 = 71 gives row (71 − 20) / 23 = 2, which would be entry 6, "g"; nothing
        // is hovered because only rows 0 and 1 are drawn.
        table.render(20, 20 + 2 * 23 + 5, entries, 0);
        assertNull(table.getHoveredEntry());
        // Seven entries in three columns need three rows; two are visible, which leaves one to
        // scroll.
        assertEquals(1, table.getScrollableRows(entries.size()));
    }

    @Test
    void patternSlotTakesNothingAndShowsWhatThePatternMakes() {
        // A processing pattern with one ore in and two ingots out; the slot must show the ingot,
        // not the pattern item.
        var pattern = PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(ORE), 1)),
                List.of(new GenericStack(AEItemKey.of(INGOT), 2)), "");
        var entry = new PatternContainerEntry(9);
        entry.getInventory().setItemDirect(0, pattern);
        var slot = new GuiPatternSlot(entry, 0, 8, 8);
        var screen = show(container(slot));

        // One draw of the screen; the item renderer's last stack is what the slot drew.
        screen.func_73863_a(0, 0, 0);
        assertSame(INGOT, mc.func_175599_af().lastStack().func_77973_b());
        // The slot refuses every insert, even the pattern's own input.
        assertFalse(slot.func_75214_a(new ItemStack(ORE)));
        // The player can't take from the slot, and asking it for one item gives an empty stack.
        assertFalse(slot.func_82869_a(ExampleHost.CLIENT_PLAYER));
        assertTrue(slot.func_75209_a(1).func_190926_b());
        // Putting an empty stack in does nothing to the entry's inventory; the same pattern object
        // is still there.
        slot.func_75215_d(ItemStack.field_190927_a);
        assertSame(pattern, entry.getInventory().getStackInSlot(0));
        // A stack that is no pattern shows itself.
        entry.getInventory().setItemDirect(0, new ItemStack(ORE));
        // The display falls back to the stored stack when it doesn't decode as a pattern.
        assertSame(ORE, slot.getDisplayStack().func_77973_b());
    }

    @Test
    void uploadButtonUploadsOnALeftClickAndChoosesOnARightClick() {
        // Records the flag passed on each click; the asserts show false for a left click and true
        // for a right click.
        var uploads = new BooleanArrayList();
        // The second supplier gives the line that shows as the tooltip's second entry.
        var button = new PatternUploadButton(uploads::add, () -> new TextComponentString("Target: crusher"));
        button.setVisibility(true);
        // The button sits at GUI (40, 30), so a click at (44, 34) lands 4 pixels inside its
        // corner.
        button.field_146128_h = 40;
        button.field_146129_i = 30;
        var screen = show(container());
        screen.add(button);

        // A left click uploads, which passes false.
        click(44, 34, 0);
        assertEquals(BooleanArrayList.of(false), uploads);
        // A right click passes true, which opens the choice of target.
        click(44, 34, 1);
        assertEquals(BooleanArrayList.of(false, true), uploads);
        // At x 80 the click misses the button, so nothing new is recorded.
        click(80, 34, 1);
        assertEquals(2, uploads.size());
        assertEquals("Target: crusher", button.getTooltipMessage().get(1).func_150260_c());
    }
}
