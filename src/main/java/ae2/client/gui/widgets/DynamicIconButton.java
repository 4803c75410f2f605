/*
 * Builds an icon button from three callbacks. The icon and tooltip suppliers are asked on every
 * draw and hover, and the runnable runs on each accepted press.
 */
package ae2.client.gui.widgets;

import java.util.List;
import java.util.function.Supplier;

import ae2.client.gui.Icon;

import net.minecraft.util.text.ITextComponent;

/** An icon button whose icon and tooltip are asked for each time they are shown. */
public class DynamicIconButton extends IconButton {
    private final Supplier<Icon> icon;
    private final Supplier<List<ITextComponent>> tooltip;
    private final Runnable onPress;

    public DynamicIconButton(Supplier<Icon> icon, ITextComponent message, Supplier<List<ITextComponent>> tooltip,
            Runnable onPress) {
        this.icon = icon;
        this.tooltip = tooltip;
        this.onPress = onPress;
        // The message is kept as the button's label, in its formatted form.
        this.field_146126_j = message.func_150254_d();
    }

    /** Sizes the button to a square of the given side, with the icon fitted into it. */
    public void setFittedIconSize(int size) {
        // Only the size changes; the icon fills it because IconButton draws it over the full width
        // and height.
        this.field_146120_f = size;
        this.field_146121_g = size;
    }

    @Override
    protected Icon getIcon() {
        return this.icon.get();
    }

    @Override
    protected void onPress() {
        this.onPress.run();
    }

    @Override
    public List<ITextComponent> getTooltipMessage() {
        return this.tooltip.get();
    }
}
