/*
 * An icon button whose icon is fixed at construction and whose press runs a given action. Its
 * tooltip lines come from a supplier that is called each time they are asked for, so they can
 * follow current state.
 */
package ae2.client.gui.widgets;

import java.util.List;
import java.util.function.Supplier;

import ae2.client.gui.Icon;

import net.minecraft.util.text.ITextComponent;

/** An icon button with a fixed icon and a tooltip built when it is shown. */
public class SimpleIconButton extends IconButton {
    private final Icon icon;
    private final Supplier<List<ITextComponent>> tooltip;
    private final Runnable onPress;

    public SimpleIconButton(Icon icon, ITextComponent message, Supplier<List<ITextComponent>> tooltip,
            Runnable onPress) {
        this.icon = icon;
        this.tooltip = tooltip;
        this.onPress = onPress;
        // The message is stored once, as its formatted string, in the inherited field, so later
        // changes to the component are not shown.
        this.field_146126_j = message.func_150254_d();
    }

    @Override
    protected Icon getIcon() {
        return this.icon;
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
