/*
 * Edits one ingredient amount on a screen that borrows the parent's container. openForSlot reads a
 * filter slot's stack and passes a setter that updates the slot on the client and sends the new
 * filter to the server. Typed text is parsed as a long, and only a positive value is handed to the
 * setter before control returns to the parent. Escape returns without calling the setter.
 */
package ae2.client.gui.me.items;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.style.GuiStyleManager;
import ae2.client.gui.widgets.AETextField;
import ae2.container.AEBaseContainer;
import ae2.container.slot.FakeSlot;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import com.google.common.primitives.Longs;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.resources.I18n;
import net.minecraft.inventory.Slot;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

import org.lwjgl.input.Keyboard;

/**
 * A sub-screen over a pattern screen's container that sets the exact amount of one ingredient of
 * a processing pattern. Set (or Enter) hands the new amount to the caller and goes back; Escape
 * goes back unchanged.
 */
public class GuiSetProcessingPatternAmount extends AEBaseGui<AEBaseContainer> {
    private static final int SET_BUTTON = 0;
    private static final int TEXT_COLOR = 0x404040;

    private final AEBaseGui<?> parent;
    private final GenericStack stack;
    private final Consumer<GenericStack> setter;
    private final ITextComponent title;
    private AETextField amount;

    public GuiSetProcessingPatternAmount(AEBaseGui<?> parent, GenericStack stack, Consumer<GenericStack> setter,
            ITextComponent title) {
        // The parent's container is reused, so the window id in the packet below matches the open
        // container.
        super(parent.getContainer(), parent.getContainer().getPlayerInventory(),
                GuiStyleManager.loadStyleDoc("/screens/terminals/terminal.json"));
        this.parent = parent;
        this.stack = stack;
        this.setter = setter;
        this.title = title;
        this.field_146999_f = 176;
        this.field_147000_g = 60;
    }

    /** The ingredient's tooltip with its amount and how to change it. */
    public static List<ITextComponent> amountTooltip(GenericStack stack) {
        // The key's tooltip is copied before the amount and hint lines are added, so the list it
        // came from is left unchanged.
        List<ITextComponent> lines = new ObjectArrayList<>(AEKeyRendering.getTooltip(stack.what()));
        lines.add(new TextComponentTranslation("gui.ae2.PatternAmount", stack.amount()));
        lines.add(new TextComponentTranslation("gui.ae2.PatternAmountHint"));
        return lines;
    }

    /**
     * Edits the amount in a filter slot of the parent's container: the new amount is set on the
     * client and sent to the server's slot. An empty slot has nothing to edit.
     */
    public static void openForSlot(AEBaseGui<?> parent, FakeSlot slot, ITextComponent title) {
        var current = GenericStack.fromItemStack(slot.getRawStack());
        // A slot whose stack gives no generic stack opens nothing.
        if (current == null) {
            return;
        }
        parent.switchToScreen(new GuiSetProcessingPatternAmount(parent, current, changed -> {
            // The filter is set on the client first so the slot shows the new amount at once, then
            // the same filter goes to the server for this slot number.
            var filter = GenericStack.wrapInItemStack(changed);
            slot.setFilterTo(filter);
            InitNetwork.sendToServer(new InventoryActionPacket(parent.getContainer().field_75152_c,
                    InventoryAction.SET_FILTER, slot.field_75222_d, 0, filter));
        }, title));
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        this.amount = new AETextField(getStyle(), this.field_146289_q, this.field_147003_i + 8,
                this.field_147009_r + 24, 100, 12);
        this.amount.func_146203_f(19);
        // Digits only, so that what is typed is always a whole amount or nothing.
        this.amount.func_175205_a(text -> text != null && text.chars().allMatch(Character::isDigit));
        this.amount.func_146180_a(Long.toString(this.stack.amount()));
        this.amount.func_146195_b(true);
        this.field_146292_n.add(new GuiButton(SET_BUTTON, this.field_147003_i + 112, this.field_147009_r + 22, 56, 16,
                I18n.func_135052_a("gui.ae2.Set")));
    }

    /** The typed amount, or 0 when it is empty or too large. */
    long typedAmount() {
        // tryParse gives null for empty text and for a number too large for a long, so both count
        // as 0.
        var value = Longs.tryParse(this.amount.func_146179_b());
        return value == null ? 0 : value;
    }

    private void confirm() {
        long value = typedAmount();
        // An amount of 0 is refused: the screen stays open and the setter is not called.
        if (value > 0) {
            this.setter.accept(new GenericStack(this.stack.what(), value));
            returnToScreen(this.parent);
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == SET_BUTTON) {
            confirm();
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            returnToScreen(this.parent);
        } else if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            confirm();
        } else {
            this.amount.func_146201_a(typedChar, keyCode);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The superclass handles the press first, then the text field gets it too.
        super.func_73864_a(mouseX, mouseY, mouseButton);
        this.amount.func_146192_a(mouseX, mouseY, mouseButton);
    }

    /** This screen shows none of the container's slots, so none is under the mouse. */
    @Override
    protected Slot func_146975_c(int x, int y) {
        return null;
    }

    /** This screen shows none of the container's slots. */
    @Override
    protected void func_146977_a(Slot slot) {
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        this.field_146289_q.func_78276_b(this.title.func_150254_d(), 8, 6, TEXT_COLOR);
        this.field_146289_q.func_78276_b(this.stack.what().getDisplayName().func_150254_d(), 8, 14, TEXT_COLOR);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        this.amount.func_146194_f();
    }
}
