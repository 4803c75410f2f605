/*
 * Shows a modal panel over the starmap that applies one bulk operation to the chart's selected
 * rows: scaling amounts (multiply, divide or clear), replacing an ingredient, switching the
 * substitute and fluid-substitute flags on or off, or cloning. open() resets the panel's state,
 * and selectMode() and rebuild() turn that state into a list of panel-relative buttons. draw() and
 * click() both read these buttons, the mode and the current action. Confirm packs the selected row
 * ids, the operation and its arguments into an NBT compound, hands it to the submit consumer and
 * closes the panel. A clone of more than 200 patterns needs a second click, and that pending
 * confirmation is dropped whenever the chart selection changes.
 */
package ae2.client.gui.starmap;

import ae2.api.behaviors.EmptyingAction;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.me.items.GuiSetProcessingPatternAmount;
import ae2.client.gui.style.Blitter;
import ae2.client.gui.style.GuiStyle;
import ae2.client.gui.widgets.AETextField;
import ae2.container.implementations.ContainerPatternModifier;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.container.slot.FakeSlot;
import ae2.container.slot.FakeSlotFilterSupport;
import ae2.core.definitions.AEBlocks;
import ae2.core.localization.ButtonToolTips;
import ae2.core.localization.GuiText;
import ae2.core.localization.Tooltips;
import ae2.integration.Integrations;
import ae2.text.TextComponentItemStack;

import com.google.common.primitives.Longs;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Keyboard;

final class StarmapModifierPanel {
    /**
     * Each index here is also a mode value: 0 scales amounts, 1 replaces, 2 edits pattern flags
     * and 3 clones, so the order must match the mode checks below.
     */
    private static final GuiText[] MODES = {GuiText.PatternModifierMultiply, GuiText.PatternModifierReplace, GuiText.PatternModifierPatternMode, GuiText.PatternModifierClone};
    /**
     * Panel-relative; the Match Amount button and its tooltip hit-test both use this rectangle.
     */
    private static final Rectangle MATCH_AMOUNT = new Rectangle(170, 45, 69, 17);
    private static final Blitter REPLACE_ROW = Blitter.texture("guis/pattern_editor_3.png").src(4, 24, 76, 24);
    private static final Blitter INVENTORY = Blitter.texture("guis/pattern_editor_3.png").src(7, 127, 162, 76);

    private final GuiStarmap screen;
    private final FakeSlot[] replaceSlots;
    final StarmapInventoryPanel backpack;
    private final AETextField amount;
    private final Consumer<NBTTagCompound> submit;

    /**
     * Not final and visible within the package; canApply and click read the current selection from
     * whatever chart is assigned here.
     */
    StarmapChart chart;
    private final Rectangle bounds = new Rectangle();
    private final ObjectArrayList<Button> buttons = new ObjectArrayList<>();
    private boolean divide;
    private boolean matchAmount;
    private int mode;
    /**
     * Operation name that is sent on confirm; while it is empty, canApply keeps Confirm disabled.
     */
    private String action = "";
    /**
     * Sent with every submit; only the enable/disable buttons set it to true, and choose resets it
     * to false for all other operations.
     */
    private boolean enabled;
    private boolean open;
    /**
     * Snapshot of the row ids waiting for the second click of a large clone; null means no
     * confirmation is pending.
     */
    private int[] pendingCopies;
    private int pendingCopyCount;

    StarmapModifierPanel(GuiStarmap screen, StarmapChart chart, GuiStyle style, Consumer<NBTTagCompound> submit) {
        this.screen = screen;
        this.chart = chart;
        ContainerStarmap menu = screen.getContainer();
        // Index 0 is the target and index 1 is the replacement; canApply requires the target to be
        // filled in replace mode.
        this.replaceSlots = new FakeSlot[]{(FakeSlot) menu.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_TARGET).getFirst(), (FakeSlot) menu.getSlots(ContainerPatternModifier.PATTERN_MODIFIER_REPLACE_WITH).getFirst()};
        for (int i = 0; i < replaceSlots.length; i++) {
            // Place the target and replacement slots side by side, 54 px apart.
            replaceSlots[i].field_75223_e = 89 + 54 * i;
            replaceSlots[i].field_75221_f = 46;
        }
        this.backpack = new StarmapInventoryPanel(menu, menu.getPlayerInventory());
        this.amount = new AETextField(style, Minecraft.func_71410_x().field_71466_p, 0, 0, 126, 12);
        // Nineteen characters is the length of Long.MAX_VALUE; a 19-digit value larger than that
        // makes Longs.tryParse return null, so canApply refuses it.
        this.amount.func_146203_f(19);
        // Accepts only ASCII digits; an empty string also passes, but it fails to parse, which
        // leaves Confirm disabled.
        this.amount.func_175205_a(text -> text != null && text.chars().allMatch(c -> c >= '0' && c <= '9'));
        this.submit = submit;
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        // Clearing pendingCopies means a reopened panel never starts in the confirm-copy state.
        blur();
        open = false;
        pendingCopies = null;
    }

    void blur() {
        if (amount.func_146206_l()) amount.func_146195_b(false);
    }

    boolean typing() {
        return open && amount.func_146206_l();
    }

    void tick() {
        amount.func_146178_a();
    }

    /**
     * Returns true when the panel consumed the key, so the screen skips its own handling. Escape
     * and Enter only unfocus the amount field and leave the panel open.
     */
    boolean key(char typed, int key) {
        if (!open) return false;
        if (!typing()) return false;
        if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER)
            blur();
        else amount.func_146201_a(typed, key);
        return true;
    }

    void open() {
        open = true;
        // Every opening restarts at multiply by 2, with Match Amount off and both ghost slots
        // emptied.
        amount.func_146180_a("2");
        divide = false;
        matchAmount = false;
        for (FakeSlot slot : replaceSlots) slot.setFilterTo(ItemStack.field_190927_a);
        selectMode(0);
    }

    Rectangle bounds() {
        return bounds;
    }

    void layout(int width, int height) {
        // Replace mode needs the taller panel to fit the inventory grid at y 69. For example, a
        // width of 400 centres the panel at x (400 - 246) / 2 = 77. The height follows the mode
        // that is current at the time of the call.
        int h = mode == 1 ? 177 : 112;
        bounds.setBounds((width - 246) / 2, (height - h) / 2, 246, h);
        amount.move(bounds.x + 41, bounds.y + 52);
        backpack.layoutGrid(bounds.x + 42, bounds.y + 69);
    }

    /**
     * Any pending clone confirmation is dropped. Mode 2 starts with an empty action, so Confirm
     * stays disabled until Enable or Disable is picked.
     */
    private void selectMode(int i) {
        pendingCopies = null;
        mode = i;
        action = switch (i) {
            case 0 -> divide ? "divide" : "multiply";
            case 1 -> "replace";
            case 3 -> "clone";
            default -> "";
        };
        blur();
        rebuild();
    }

    /**
     * Each Button record fixes its selected flag when it is created, so every state change must
     * call this to update the highlights.
     */
    private void rebuild() {
        buttons.clear();
        for (int i = 0; i < MODES.length; i++) {
            int page = i;
            // The tabs sit at x 7, 65, 123 and 181. page is a per-iteration copy because the
            // lambda needs an effectively final value.
            button(7 + 58 * i, 21, 57, MODES[i].getLocal(), () -> selectMode(page), mode == i);
        }
        if (mode == 0) {
            // The toggle shows ÷ or ×; choose also resets enabled and rebuilds the buttons.
            button(12, 49, 22, divide ? "\u00f7" : "\u00d7", () -> {
                divide = !divide;
                choose(divide ? "divide" : "multiply", false);
            }, false);
            button(178, 49, 61, GuiText.PatternModifierClear.getLocal(), () -> choose("clear", false), action.equals("clear"));
        } else if (mode == 1) {
            button(MATCH_AMOUNT.x, MATCH_AMOUNT.y, MATCH_AMOUNT.width, GuiText.PatternModifierMatchAmount.getLocal(), () -> {
                matchAmount = !matchAmount;
                rebuild();
            }, matchAmount);
        } else if (mode == 2) {
            propertyButtons(44, "substitute");
            propertyButtons(63, "fluid");
        }
    }

    private void button(int x, int y, int width, String label, Runnable click, boolean selected) {
        buttons.add(new Button(new Rectangle(x, y, width, 17), label, click, selected));
    }

    /**
     * Sets the operation and its flag together and rebuilds the buttons, so that only the matching
     * button is highlighted.
     */
    private void choose(String operation, boolean value) {
        action = operation;
        enabled = value;
        rebuild();
    }

    private void propertyButtons(int y, String op) {
        // Only one action exists at a time, so picking an option in one flag row clears the
        // highlight in the other row.
        button(126, y, 54, GuiText.PatternModifierEnable.getLocal(), () -> choose(op, true), op.equals(action) && enabled);
        button(183, y, 56, GuiText.PatternModifierDisable.getLocal(), () -> choose(op, false), op.equals(action) && !enabled);
    }

    /**
     * Confirm needs a selection and an action. Replace also needs a target item, and scaling other
     * than clear needs a positive long, so "0" or "" is refused. Modes 2 and 3 pass once an action
     * is set.
     */
    private boolean canApply() {
        if (chart.selectionSize() == 0 || action.isEmpty()) return false;
        if (mode == 1) return !replaceSlots[0].getRawStack().func_190926_b();
        if (mode == 0 && !action.equals("clear")) {
            Long factor = Longs.tryParse(amount.func_146179_b());
            return factor != null && factor > 0;
        }
        return true;
    }

    void draw(int mx, int my) {
        // Runs on every frame, so a change in the selection clears the large-clone warning
        // straight away.
        invalidateCopyConfirmation();
        Minecraft mc = Minecraft.func_71410_x();
        int x = bounds.x, y = bounds.y;
        StarmapPanelPaint.frame(x, y, bounds.width, bounds.height);
        mc.field_71466_p.func_78276_b(GuiText.PatternModifier.getLocal(Integer.toString(chart.selectionSize())), x + 8, y + 7, 0x404040);
        for (Button b : buttons) {
            Rectangle r = b.bounds;
            // Button rectangles are panel-relative, so the mouse position is shifted by the panel
            // origin before the hover test.
            StarmapPanelPaint.button(b.label, x + r.x, y + r.y, r.width, r.height, true, b.selected || r.contains(mx - x, my - y));
        }
        if (mode == 0) {
            amount.func_146194_f();
        } else if (mode == 1) {
            // The translation lets the texture and the slot positions set in the constructor (89
            // or 143, 46) be drawn relative to the panel. The matrix is popped before the backpack
            // draws, because it takes absolute coordinates.
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(x, y, 0);
            REPLACE_ROW.dest(85, 42).blit();
            INVENTORY.dest(42, 69).blit();
            for (FakeSlot slot : replaceSlots)
                screen.drawEditorSlot(slot, AEBaseGui.func_146981_a(slot, mx - x, my - y));
            GlStateManager.func_179121_F();
            backpack.draw(mx, my, false);
        } else if (mode == 2) {
            mc.field_71466_p.func_78276_b(GuiText.PatternModifierSubstitute.getLocal(), x + 8, y + 48, 0x404040);
            mc.field_71466_p.func_78276_b(GuiText.PatternModifierFluidSubstitute.getLocal(), x + 8, y + 67, 0x404040);
        } else if (mode == 3) {
            // While a large clone is waiting for confirmation, the hint text is replaced by a red
            // warning that shows the pattern count.
            String text = pendingCopies == null ? I18n.func_135052_a("gui.ae2.starmap.controls.cloneHint") : I18n.func_135052_a("gui.ae2.starmap.controls.confirmManyCopies", pendingCopyCount);
            mc.field_71466_p.func_78279_b(text, x + 8, y + 48, bounds.width - 16, pendingCopies == null ? 0x404040 : 0xCC2222);
        }
        // The footer row starts 24 px above the bottom edge; click() tests the same Cancel
        // (100..163) and Confirm (167..238) ranges.
        int by = y + bounds.height - 24;
        StarmapPanelPaint.button(I18n.func_135052_a("gui.cancel"), x + 100, by, 64, 17, true, new Rectangle(x + 100, by, 64, 17).contains(mx, my));
        StarmapPanelPaint.button(I18n.func_135052_a(pendingCopies == null ? "gui.ae2.starmap.controls.confirm" : "gui.ae2.starmap.controls.confirmCopy"), x + 167, by, 72, 17, canApply(), new Rectangle(x + 167, by, 72, 17).contains(mx, my));
    }

    @Nullable
    GenericStack ingredientAt(int mx, int my) {
        // Works only in replace mode; a ghost slot under the cursor takes priority over the
        // backpack grid.
        if (!replacing()) return null;
        FakeSlot mark = markAt(mx, my);
        return mark == null ? backpack.ingredient(mx, my) : GenericStack.fromItemStack(mark.getRawStack());
    }

    Rectangle ingredientBounds(int index) {
        FakeSlot slot = replaceSlots[index];
        // Slot positions are panel-relative; the hit box extends one pixel out on each side to an
        // 18×18 square.
        return new Rectangle(bounds.x + slot.field_75223_e - 1, bounds.y + slot.field_75221_f - 1, 18, 18);
    }

    @Nullable
    FakeSlot markAt(int x, int y) {
        if (replacing()) for (int i = 0; i < replaceSlots.length; i++)
            if (ingredientBounds(i).contains(x, y)) return replaceSlots[i];
        return null;
    }

    List<String> tooltip(int x, int y) {
        if (!replacing()) return ObjectLists.emptyList();
        if (MATCH_AMOUNT.contains(x - bounds.x, y - bounds.y))
            return ObjectLists.singleton((matchAmount ? GuiText.PatternModifierAmountOn : GuiText.PatternModifierAmountOff).getLocal());
        FakeSlot mark = markAt(x, y);
        if (mark == null) return backpack.tooltip(x, y);
        ItemStack carried = screen.getCarriedItem();
        // With nothing on the cursor, an ingredient dragged from the recipe viewer stands in for
        // the carried item, so the tooltip previews what dropping it would do.
        if (carried.func_190926_b() && screen.jeiEnabled())
            if (Integrations.hei().getCurrentGhostIngredient() instanceof ItemStack dragged)
                carried = dragged;
        // An emptying tooltip is shown when the carried item can be emptied into the slot;
        // otherwise the amount tooltip appears only while the cursor is empty.
        EmptyingAction emptying = FakeSlotFilterSupport.getEmptyingAction(mark, carried);
        GenericStack stack = GenericStack.fromItemStack(mark.getRawStack());
        ObjectArrayList<String> lines = new ObjectArrayList<>();
        if (emptying != null)
            for (ITextComponent line : Tooltips.getEmptyingTooltip(ButtonToolTips.SetAction, carried, emptying))
                lines.add(line.func_150254_d());
        else if (stack != null && carried.func_190926_b())
            for (ITextComponent line : GuiSetProcessingPatternAmount.amountTooltip(stack)) lines.add(line.func_150254_d());
        return lines;
    }

    boolean replacing() {
        return open && mode == 1;
    }

    private void invalidateCopyConfirmation() {
        // The confirmation holds only while the chart still has exactly the rows that were
        // captured on the first click.
        if (pendingCopies != null && !chart.selectionMatches(pendingCopies))
            pendingCopies = null;
    }

    void click(int mx, int my, int button) {
        invalidateCopyConfirmation();
        int x = mx - bounds.x, y = my - bounds.y;
        // A left click on the amount field focuses it and sets the action back to multiply or
        // divide, so clicking the field after Clear returns to scaling.
        if (mode == 0 && button == 0 && amount.isMouseOver(mx, my)) {
            amount.func_146195_b(true);
            amount.func_146192_a(mx, my, button);
            choose(divide ? "divide" : "multiply", false);
            return;
        }
        // Any other click unfocuses the field, even one that then hits nothing.
        blur();
        if (button == 0)
            for (Button b : buttons) if (b.bounds.contains(x, y)) { b.click.run(); return; }
        if (mode == 1) {
            FakeSlot mark = markAt(mx, my);
            if (mark != null) {
                // A middle click opens the amount dialog for the slot, and left or right clicks go
                // to the screen's slot handling.
                if (button == 2) GuiSetProcessingPatternAmount.openForSlot(screen, mark,
                        TextComponentItemStack.of(AEBlocks.PATTERN_STARMAP_DISPATCHER.stack()));
                else if (button == 0 || button == 1) screen.clickModifierSlot(mark, button);
                return;
            }
            // Only the band 69..144 of the panel, the height of the inventory texture, is passed
            // to the backpack.
            if (y >= 69 && y < 145 && backpack.click(mx, my, button)) return;
        }
        // The band covers the footer buttons, which are 17 px high.
        if (button == 0 && y >= bounds.height - 24 && y < bounds.height - 7) {
            if (x >= 100 && x < 164) close();
            if (x >= 167 && x < 239 && canApply()) {
                int[] rows = chart.selectedIds();
                // For example, with 250 patterns the first click stores the rows and shows the
                // warning. The second click finds pendingCopies set, skips this check and submits.
                if (action.equals("clone") && pendingCopies == null) {
                    int copies = chart.selectedPatternCount();
                    // Large clone batches need a second confirming click.
                    if (copies > 200) {
                        pendingCopies = rows;
                        pendingCopyCount = copies;
                        return;
                    }
                }
                NBTTagCompound args = new NBTTagCompound();
                args.func_74783_a("rows", rows);
                args.func_74778_a("operation", action);
                if (mode == 0 && !action.equals("clear"))
                    args.func_74772_a("factor", Long.parseLong(amount.func_146179_b()));
                if (mode == 1) args.func_74757_a("matchAmount", matchAmount);
                // Sent for every operation, including ones where only the flag toggles set it.
                args.func_74757_a("enabled", enabled);
                submit.accept(args);
                close();
            }
        }
    }

    /**
     * bounds is relative to the panel origin, and selected is fixed when the record is built.
     */
    private record Button(Rectangle bounds, String label, Runnable click, boolean selected) {
    }
}
