/*
 * Shows a pattern's inputs and outputs as fake slots in the Starmap editor footer, and turns
 * clicks, drags, scrolling and ghost drops into new StarmapPatternForm values on the context. The
 * form is the source of truth. Before drawing or acting, a slot copies its form entry into a local
 * config inventory, an inventory action runs on that copy, and put writes the result back into a
 * fresh form. Crafting mode shows a fixed 3x3 grid plus a computed, read-only result. Processing
 * mode shows a three-row window over 81 inputs and 27 outputs, with amount buttons beside it.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.client.starmap.StarmapEditorPanel;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.api.starmap.StarmapPatternForm;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Icon;
import ae2.client.gui.me.items.GuiSetProcessingPatternAmount;
import ae2.client.gui.me.patternencode.ProcessingEncodingPanel;
import ae2.client.gui.style.GuiStyle;
import ae2.client.gui.style.SlotPosition;
import ae2.client.gui.widgets.SmallTextTooltipButton;
import ae2.container.SlotSemantics;
import ae2.container.slot.FakeSlot;
import ae2.container.slot.FakeSlotFilterSupport;
import ae2.container.slot.SlotBackgroundIcon;
import ae2.core.localization.Tooltips;
import ae2.helpers.InventoryAction;
import ae2.integration.Integrations;
import ae2.parts.encoding.ProcessingPatternAmountHelper;
import ae2.util.ConfigGuiInventory;
import ae2.util.ConfigInventory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

final class StarmapRecipeBoard implements StarmapEditorPanel {
    /**
     * Scratch copies of form entries that slot actions operate on; overstacking is allowed so
     * amounts above the normal stack size survive the round trip.
     */
    private final ConfigGuiInventory inputs;
    private final ConfigGuiInventory outputs;
    /**
     * Slots currently on screen: nine inputs followed by one output (crafting) or three outputs
     * (processing), rebuilt by positionSlots whenever row changes.
     */
    private final ObjectArrayList<FakeSlot> slots = new ObjectArrayList<>();
    private final Rectangle footerBounds;
    private final Supplier<GenericStack> craftingResult;
    private final boolean crafting;
    private final SlotPosition inputPosition;
    private final SlotPosition outputPosition;
    private final GuiStarmap screen;
    private final Minecraft mc = Minecraft.func_71410_x();
    private final BiConsumer<GenericStack, Consumer<GenericStack>> editAmount;
    private final SmallTextTooltipButton[] amounts;
    /**
     * True between a left click on the scrollbar strip and the next release; drags then move the
     * window instead of editing slots.
     */
    private boolean scrolling;
    /**
     * First visible row of three inputs, and also the index of the first visible output, since
     * each row pairs with one output.
     */
    private int row;
    /**
     * Slot last touched by a click or drag, so a drag applies the held stack only once per slot
     * entered; null when no slot drag is active.
     */
    private FakeSlot dragged;

    StarmapRecipeBoard(boolean crafting,
            Supplier<GenericStack> craftingResult,
            StarmapEditorPanel.Context context,
            GuiStarmap screen,
            GuiStyle style,
            Rectangle footerBounds) {
        // Defaults the middle-click amount editor to the screen's own pattern amount dialog.
        this(crafting, craftingResult, context, screen, style, footerBounds, screen::editPatternAmount);
    }

    StarmapRecipeBoard(boolean crafting,
            Supplier<GenericStack> craftingResult,
            StarmapEditorPanel.Context context,
            GuiStarmap screen,
            GuiStyle style,
            Rectangle footerBounds,
            BiConsumer<GenericStack, Consumer<GenericStack>> editAmount) {
        this.editAmount = editAmount;
        this.screen = screen;
        this.footerBounds = footerBounds;
        this.inputPosition = style.getSlots().get(
                (crafting ? SlotSemantics.CRAFTING_GRID : SlotSemantics.PROCESSING_INPUTS).id());
        this.outputPosition = style.getSlots().get(
                (crafting ? SlotSemantics.CRAFTING_RESULT : SlotSemantics.PROCESSING_OUTPUTS).id());
        this.inputs = ConfigInventory.configStacks(crafting ? 9 : 81).allowOverstacking(true)
                .build().createGuiWrapper();
        this.outputs = ConfigInventory.configStacks(crafting ? 1 : 27).allowOverstacking(true)
                .build().createGuiWrapper();
        // Processing mode gets amount buttons that scale the whole form; crafting recipes have
        // none.
        this.amounts = crafting ? new SmallTextTooltipButton[0] : ProcessingEncodingPanel.createAmountButtons(
                operation -> scaleAmounts(context, operation));
        // Places buttons in two columns at x 91 and 120, with pairs sharing a row: indices 0 and 1
        // at y 7, 2 and 3 at y 17, any later ones at y 42.
        for (int i = 0; i < amounts.length; i++) {
            amounts[i].field_146128_h = i % 2 == 0 ? 91 : 120;
            amounts[i].field_146129_i = i < 2 ? 7 : (i < 4 ? 17 : 42);
        }
        this.crafting = crafting;
        this.craftingResult = craftingResult;
        // positionSlots must run after crafting is assigned, because it reads that flag to hide
        // amounts and size the output slots.
        positionSlots(0);
    }

    /**
     * Scales every input and output with the same operation. It does nothing if the editor is
     * read-only or either side rejects the operation, so a pattern never ends up with only one
     * side changed. The lists are copied before replaceAll, leaving the old form's lists
     * untouched.
     */
    private static void scaleAmounts(StarmapEditorPanel.Context ctx, ProcessingPatternAmountHelper.Operation operation) {
        var form = ctx.form();
        if (ctx.readOnly() || !ProcessingPatternAmountHelper.canApply(form.inputs(), operation)
                || !ProcessingPatternAmountHelper.canApply(form.outputs(), operation)) {
            return;
        }
        var inputs = new ObjectArrayList<>(form.inputs());
        var outputs = new ObjectArrayList<>(form.outputs());
        inputs.replaceAll(stack -> ProcessingPatternAmountHelper.apply(stack, operation));
        outputs.replaceAll(stack -> ProcessingPatternAmountHelper.apply(stack, operation));
        ctx.setForm(new StarmapPatternForm(form.type(), inputs, outputs, form.options()));
    }

    /**
     * Clamps the requested row and rebuilds the slot list: input slot i maps to inventory index
     * row*3+i, output slot i to row+i. At row 5 the inputs cover indices 15 to 23 and the outputs
     * 5 to 7; at the last row, 24, the outputs reach 26, the last of 27.
     */
    private void positionSlots(int firstRow) {
        this.row = Math.clamp(firstRow, 0, maxRow());
        this.slots.clear();
        for (int i = 0; i < 9; i++) {
            var pos = inputPosition.resolve(footerBounds, i);
            var slot = new FakeSlot(inputs, row * 3 + i, pos.x(), pos.y());
            slot.setHideAmount(crafting);
            slots.add(slot);
        }
        for (int i = 0; i < (crafting ? 1 : 3); i++) {
            var pos = outputPosition.resolve(footerBounds, i);
            var slot = new FakeSlot(outputs, row + i, pos.x(), pos.y());
            // Only the output at index 0 gets the primary-output background, so the marker
            // disappears once the window scrolls past the first row.
            if (!crafting && slot.getSlotIndex() == 0) {
                slot.setBackgroundIcon(SlotBackgroundIcon.PRIMARY_OUTPUT);
            }
            slots.add(slot);
        }
    }

    /**
     * Highest first row that still shows three full rows: 9/3-3 = 0 in crafting mode, so it never
     * scrolls, and 81/3-3 = 24 in processing mode.
     */
    private int maxRow() {
        return inputs.size() / 3 - 3;
    }

    @Nullable
    private FakeSlot slotAt(int x, int y) {
        for (var slot : slots) {
            if (AEBaseGui.func_146981_a(slot, x, y)) {
                return slot;
            }
        }
        return null;
    }

    @Contract("null, _ -> false")
    private boolean editable(@Nullable FakeSlot slot, StarmapEditorPanel.Context ctx) {
        // In crafting mode the result slot is never editable, because its stack comes from
        // craftingResult rather than from the form.
        return !ctx.readOnly() && slot != null && (!crafting || slot.getInventory() != outputs);
    }

    /**
     * Returns null for indices past the end of the stored list, since form lists can be shorter
     * than the slot count.
     */
    private GenericStack get(StarmapEditorPanel.Context ctx, FakeSlot slot) {
        boolean output = slot.getInventory() == outputs;
        if (crafting && output) {
            return craftingResult.get();
        }
        var values = output ? ctx.form().outputs() : ctx.form().inputs();
        int index = slot.getSlotIndex();
        return index < values.size() ? values.get(index) : null;
    }

    /**
     * Copies the form's value into the scratch inventory so an inventory action starts from what
     * the form holds, then returns that inventory for reading back the result.
     */
    private ConfigGuiInventory syncSlot(StarmapEditorPanel.Context context, FakeSlot slot) {
        var inventory = (ConfigGuiInventory) slot.getInventory();
        inventory.getDelegate().setStack(slot.getSlotIndex(), get(context, slot));
        return inventory;
    }

    /**
     * Rebuilds only the side the slot belongs to and keeps the other side, type and options. The
     * list is padded with nulls, so setting index 5 on a two-entry list leaves nulls at 2 to 4.
     */
    private void put(StarmapEditorPanel.Context ctx, FakeSlot slot, @Nullable GenericStack value) {
        if (!editable(slot, ctx)) {
            return;
        }
        boolean output = slot.getInventory() == outputs;
        var form = ctx.form();
        var list = new ObjectArrayList<>(output ? form.outputs() : form.inputs());
        int index = slot.getSlotIndex();
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
        ctx.setForm(new StarmapPatternForm(form.type(), output ? form.inputs() : list, output ? list : form.outputs(), form.options()));
    }

    /**
     * Clear (control 0) always shows. In processing mode, rotate (1) needs at least two non-null
     * outputs to have anything to cycle, and merge (2) needs the HEI integration.
     */
    private boolean showControl(StarmapEditorPanel.Context ctx, int i) {
        if (crafting || i == 0) {
            return true;
        }
        if (i == 1) {
            int count = 0;
            for (var stack : ctx.form().outputs()) {
                if (stack != null && ++count == 2) {
                    return true;
                }
            }
            return false;
        }
        return Integrations.hei().isEnabled();
    }

    private Icon controlIcon(StarmapEditorPanel.Context ctx, int i) {
        if (i == 0) {
            return Icon.S_CLEAR;
        }
        if (!crafting) {
            if (i == 1) {
                // Holding shift turns a rotate click into keeping only the first output, so the
                // icon changes to match.
                return GuiScreen.func_146272_n() ? Icon.S_CLEAR : Icon.S_CYCLE;
            }
            return screen.getContainer().mergeProcessingInputs()
                    ? Icon.S_MERGE_ENABLED : Icon.S_MERGE_DISABLED;
        }
        var opts = ctx.form().options();
        if (i == 1) {
            return opts.func_74767_n("substitute") ? Icon.S_SUBSTITUTION_ENABLED : Icon.S_SUBSTITUTION_DISABLED;
        }
        return opts.func_74767_n("fluids") ? Icon.S_FLUID_SUBSTITUTION_ENABLED : Icon.S_FLUID_SUBSTITUTION_DISABLED;
    }

    /**
     * Crafting places the three controls in a row at x 62, 72 and 82; processing puts clear at
     * (71, 6), merge at (81, 6) and rotate below it at (81, 16).
     */
    private Rectangle control(int i) {
        if (crafting) {
            return new Rectangle(62 + i * 10, 6, 8, 8);
        }
        return new Rectangle(i == 0 ? 71 : 81, i == 1 ? 16 : 6, 8, 8);
    }

    @Override
    public void draw(StarmapEditorPanel.Context ctx, int mx, int my, float partialTicks) {
        StarmapPanelPaint.board(crafting, 0, 0);
        var hovered = slotAt(mx, my);
        for (var slot : slots) {
            // Syncing every slot before drawing keeps the scratch inventories in step with form
            // changes made elsewhere.
            syncSlot(ctx, slot);
            screen.drawEditorSlot(slot, slot == hovered);
        }
        if (!crafting) {
            StarmapPanelPaint.scrollbar(7, 7, 52, row, maxRow());
        }
        for (int i = 0; i < 3; i++) {
            if (showControl(ctx, i)) {
                var box = control(i);
                StarmapPanelPaint.icon(controlIcon(ctx, i), box.x, box.y, 8, 8);
            }
        }
        for (var button : amounts) {
            button.field_146124_l = !ctx.readOnly();
            button.func_191745_a(mc, mx, my, partialTicks);
        }
    }

    @Override
    public boolean mouseClicked(StarmapEditorPanel.Context ctx, int x, int y, int button) {
        // Any y in the strip maps to a row as (y-10)*maxRow/45 rounded, so y 10 gives 0, y 33
        // gives 12 and y 55 gives 24; positionSlots clamps points beyond that range.
        if (!crafting && x >= 6 && x < 14 && button == 0) {
            scrolling = true;
            positionSlots(Math.round((y - 10) * maxRow() / 45.0f));
            return true;
        }
        if (ctx.readOnly()) {
            // Everything further mutates the form; a read-only editor only renders and scrolls.
            return true;
        }
        // Amount buttons are checked before controls and slots, and only for the left button.
        if (button == 0) {
            for (var amountButton : amounts) {
                if (amountButton.getTooltipArea().contains(x, y)) {
                    amountButton.func_146118_a(x, y);
                    return true;
                }
            }
        }
        var form = ctx.form();
        for (int i = 0; i < 3; i++) {
            // Controls respond only to the left button; other buttons fall through to the slot
            // handling.
            if (!showControl(ctx, i) || !control(i).contains(x, y) || button != 0) {
                continue;
            }
            if (i == 0) {
                ctx.setForm(new StarmapPatternForm(form.type(), ObjectLists.emptyList(), ObjectLists.emptyList(), form.options()));
            } else if (crafting) {
                var opts = form.options();
                String name = i == 1 ? "substitute" : "fluids";
                opts.func_74757_a(name, !opts.func_74767_n(name));
                ctx.setForm(new StarmapPatternForm(form.type(), form.inputs(), form.outputs(), opts));
            } else if (i == 2) {
                screen.getContainer().toggleProcessingMerge();
            } else {
                // Nulls are dropped first, so outputs [A, null, B, C] become [A, B, C]; a plain
                // click rotates them to [B, C, A] and a shift click keeps only [A]. With one
                // output or none, the form is left unchanged.
                var outputs = new ObjectArrayList<>(form.outputs());
                outputs.removeIf(Objects::isNull);
                if (outputs.size() > 1) {
                    if (GuiScreen.func_146272_n()) {
                        outputs.size(1);
                    } else {
                        outputs.add(outputs.removeFirst());
                    }
                    ctx.setForm(new StarmapPatternForm(form.type(), form.inputs(), outputs, form.options()));
                }
            }
            return true;
        }
        var slot = slotAt(x, y);
        if (!editable(slot, ctx)) {
            return false;
        }
        var old = get(ctx, slot);
        // Middle click on a filled processing slot opens the amount editor, whose callback writes
        // the chosen stack through put, which rechecks editability.
        if (button == 2 && !crafting && old != null) {
            editAmount.accept(old, value -> put(ctx, slot, value));
        } else if (button == 0 || button == 1) {
            // Remembering the slot lets mouseDragged spread the held stack to further slots.
            dragged = slot;
            applyHand(ctx, slot, button, false);
        }
        return true;
    }

    /**
     * Runs a slot action with the player's held stack against the scratch copy and stores the
     * resulting slot contents in the form. Left click picks up or sets down. In processing mode,
     * right click empties the held item into the slot when an emptying action exists. Otherwise
     * right click places a single item, using the drag variant while dragging.
     */
    private void applyHand(StarmapEditorPanel.Context ctx, FakeSlot slot, int button, boolean drag) {
        var hand = mc.field_71439_g.field_71071_by.func_70445_o();
        var inventory = syncSlot(ctx, slot);
        InventoryAction action;
        if (button == 0) {
            action = InventoryAction.PICKUP_OR_SET_DOWN;
        } else if (!crafting && FakeSlotFilterSupport.getEmptyingAction(slot, hand) != null) {
            action = InventoryAction.EMPTY_ITEM;
        } else {
            action = drag ? InventoryAction.PLACE_SINGLE : InventoryAction.SPLIT_OR_PLACE_SINGLE;
        }
        slot.applyAction(action, hand);
        var value = inventory.getDelegate().getStack(slot.getSlotIndex());
        // Crafting grids accept items only, always at an amount of one; a non-item result is
        // discarded and the form is left unchanged, while an empty result still clears the slot.
        if (crafting && value != null) {
            if (!(value.what() instanceof AEItemKey)) {
                return;
            }
            value = new GenericStack(value.what(), 1L);
        }
        put(ctx, slot, value);
    }

    @Override
    public boolean mouseDragged(StarmapEditorPanel.Context ctx, int x, int y, int button, long elapsed) {
        if (scrolling) {
            positionSlots(Math.round((y - 10) * maxRow() / 45.0f));
            return true;
        }
        var slot = slotAt(x, y);
        // Fires only after a slot click started the drag, when the cursor enters a different
        // editable slot and the player holds something; updating dragged stops repeated placement
        // while the cursor stays in that slot.
        if (dragged != null && editable(slot, ctx) && !slot.equals(dragged)
                && !mc.field_71439_g.field_71071_by.func_70445_o().func_190926_b()) {
            dragged = slot;
            applyHand(ctx, slot, button, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(StarmapEditorPanel.Context ctx, int x, int y, int button) {
        // Ends both scrolling and slot dragging, and reports the release as handled if either was
        // in progress.
        boolean used = scrolling || dragged != null;
        scrolling = false;
        dragged = null;
        return used;
    }

    @Override
    public boolean mouseScrolled(StarmapEditorPanel.Context ctx, int x, int y, int delta) {
        if (crafting) {
            return false;
        }
        // Moves one row per event whatever the delta's size; a positive delta scrolls toward row
        // 0.
        positionSlots(row - Integer.signum(delta));
        return true;
    }

    @Override
    public GenericStack ingredientAt(StarmapEditorPanel.Context ctx, int x, int y) {
        var slot = slotAt(x, y);
        return slot == null ? null : get(ctx, slot);
    }

    @Override
    public List<String> tooltip(StarmapEditorPanel.Context ctx, int x, int y) {
        var ingredient = ingredientAt(ctx, x, y);
        var lines = new ObjectArrayList<String>();
        if (ingredient != null) {
            // Editable processing slots show the amount-editing tooltip; crafting slots and
            // read-only editors show the ingredient's own tooltip.
            var tooltip = !crafting && !ctx.readOnly()
                    ? GuiSetProcessingPatternAmount.amountTooltip(ingredient)
                    : AEKeyRendering.getTooltip(ingredient.what());
            for (var text : tooltip) {
                lines.add(text.func_150254_d());
            }
        } else {
            for (var button : amounts) {
                if (button.getTooltipArea().contains(x, y)) {
                    for (var text : button.getTooltipMessage()) {
                        lines.add(text.func_150254_d());
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                if (showControl(ctx, i)) {
                    if (!crafting && i == 2 && control(i).contains(x, y)) {
                        lines.add(Tooltips.HeiProcessingMerge.text().func_150254_d());
                    } else if (control(i).contains(x, y)) {
                        // Control 1 uses the rotate key in processing mode and the substitute key
                        // in crafting mode; control 2 only reaches this branch in crafting mode.
                        lines.add(I18n.func_135052_a("gui.ae2.StarmapEditor."
                                + (i == 0 ? "clear" : !crafting ? "rotate"
                                : i == 1 ? "substitute" : "fluidSubstitute")));
                    }
                }
            }
        }
        return lines;
    }

    @Override
    public List<Rectangle> ghostAreas(StarmapEditorPanel.Context ctx, GenericStack ingredient) {
        var areas = new ObjectArrayList<Rectangle>();
        // Crafting grids reject non-item ingredients outright; otherwise every editable slot is a
        // drop target, which leaves out the crafting result.
        if (crafting && !(ingredient.what() instanceof AEItemKey)) {
            return areas;
        }
        for (var slot : slots) {
            if (editable(slot, ctx)) {
                areas.add(new Rectangle(slot.field_75223_e, slot.field_75221_f, 16, 16));
            }
        }
        return areas;
    }

    @Override
    public boolean placeGhost(StarmapEditorPanel.Context ctx, int x, int y, GenericStack ingredient) {
        var slot = slotAt(x, y);
        if (editable(slot, ctx) && (!crafting || ingredient.what() instanceof AEItemKey)) {
            // Crafting drops are reduced to a single item, matching applyHand.
            put(ctx, slot, crafting ? new GenericStack(ingredient.what(), 1L) : ingredient);
            return true;
        }
        return false;
    }
}
