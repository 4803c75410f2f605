/*
 * Gives a vanilla button a fixed 16 px size, draws the subclass's icon over the normal button
 * rendering and turns a mouse release into a call to onPress. Subclasses supply the icon, the
 * action and the tooltip.
 */
package ae2.client.gui.widgets;

import java.awt.Rectangle;
import java.util.List;

import ae2.client.gui.Icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.util.text.ITextComponent;

/**
 * A 16 px button that shows an icon and a tooltip. Its action runs when a press on it is released,
 * as long as it is enabled and shown.
 */
public abstract class IconButton extends GuiButton {
    protected IconButton() {
        super(0, 0, 0, 16, 16, "");
    }

    protected abstract Icon getIcon();

    /** The button's action. */
    protected abstract void onPress();

    public abstract List<ITextComponent> getTooltipMessage();

    public Rectangle getTooltipArea() {
        // The area is built from the current position and size, so it follows moves and resizes.
        return new Rectangle(this.field_146128_h, this.field_146129_i, this.field_146120_f, this.field_146121_g);
    }

    public void setVisibility(boolean visible) {
        this.field_146125_m = visible;
    }

    @Override
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        super.func_191745_a(mc, mouseX, mouseY, partialTicks);
        if (this.field_146125_m) {
            // The icon is stretched to the button's whole size, so a resized button scales it.
            this.getIcon().getBlitter()
                    .dest(this.field_146128_h, this.field_146129_i, this.field_146120_f, this.field_146121_g).blit();
        }
    }

    @Override
    public void func_146118_a(int mouseX, int mouseY) {
        if (this.field_146124_l && this.field_146125_m) {
            this.onPress();
        }
    }
}
