/*
 * A tiny GuiButton that sizes itself to its label at half scale. It draws the shared button
 * background and then the scaled label, reports its whole rectangle as the tooltip area with one
 * fixed line, and runs a callback from its release handler.
 */
package ae2.client.gui.widgets;

import java.awt.Rectangle;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.text.ITextComponent;

/**
 * A tiny button labelled in half-size text, with a tooltip. Like the icon buttons, its action runs
 * when a press on it is released.
 */
public class SmallTextTooltipButton extends GuiButton {
    private final List<ITextComponent> tooltip;
    private final Runnable onPress;

    public SmallTextTooltipButton(ITextComponent label, ITextComponent tooltip, Runnable onPress) {
        // Position and width start at zero and the height is fixed at 8; the width is set on the
        // next line and the host places the button.
        super(0, 0, 0, 0, 8, label.func_150254_d());
        // Half-size text plus a pixel of padding on each side.
        this.field_146120_f = Minecraft.func_71410_x().field_71466_p.func_78256_a(this.field_146126_j) / 2 + 2;
        // List.of rejects a null tooltip and gives an unmodifiable one-line list, which every call
        // returns.
        this.tooltip = List.of(tooltip);
        this.onPress = onPress;
    }

    public Rectangle getTooltipArea() {
        return new Rectangle(this.field_146128_h, this.field_146129_i, this.field_146120_f, this.field_146121_g);
    }

    public List<ITextComponent> getTooltipMessage() {
        return this.tooltip;
    }

    @Override
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        super.func_191745_a(mc, mouseX, mouseY, partialTicks);
        if (this.field_146125_m) {
            AE2Button.renderButtonBackground(this.field_146128_h, this.field_146129_i, this.field_146120_f,
                    this.field_146121_g, this.field_146124_l, this.field_146123_n);
            GlStateManager.func_179094_E();
            // Translating before scaling puts the text one pixel in and two down from the button's
            // corner in full-size pixels, and the push and pop keep the half scale from reaching
            // later drawing.
            GlStateManager.func_179109_b(this.field_146128_h + 1, this.field_146129_i + 2, 0);
            GlStateManager.func_179152_a(0.5f, 0.5f, 1);
            mc.field_71466_p.func_78276_b(this.field_146126_j, 0, 0, this.field_146124_l ? 0xffffff : 0xa0a0a0);
            GlStateManager.func_179121_F();
        }
    }

    @Override
    public void func_146118_a(int mouseX, int mouseY) {
        if (this.field_146124_l && this.field_146125_m) {
            this.onPress.run();
        }
    }
}
