/*
 * An icon button holding one boolean that picks the icon and the tooltip from an on and off pair.
 * The state starts off until setState is called.
 */
package ae2.client.gui.widgets;

import java.util.List;

import ae2.client.gui.Icon;

import net.minecraft.util.text.ITextComponent;

/** An on/off button: each press flips the state and tells the listener the new one. */
public class ToggleButton extends IconButton {
    private final Icon iconOn;
    private final Icon iconOff;
    private final Listener listener;
    private List<ITextComponent> tooltipOn = List.of();
    /**
     * Both tooltips default to empty lists, never null, so a toggle with no tooltip set simply has
     * no lines.
     */
    private List<ITextComponent> tooltipOff = List.of();
    private boolean state;

    public interface Listener {
        void onChange(boolean state);
    }

    public ToggleButton(Icon on, Icon off, Listener listener) {
        this.iconOn = on;
        this.iconOff = off;
        this.listener = listener;
    }

    public void setTooltipOn(List<ITextComponent> lines) {
        this.tooltipOn = lines;
    }

    public void setTooltipOff(List<ITextComponent> lines) {
        this.tooltipOff = lines;
    }

    /**
     * Sets the state without calling the listener; only a press notifies.
     */
    public void setState(boolean isOn) {
        this.state = isOn;
    }

    @Override
    protected void onPress() {
        // The state flips before the listener runs, so the listener gets the new value: a press
        // while off calls onChange(true).
        this.state = !this.state;
        this.listener.onChange(this.state);
    }

    @Override
    protected Icon getIcon() {
        return this.state ? this.iconOn : this.iconOff;
    }

    @Override
    public List<ITextComponent> getTooltipMessage() {
        return this.state ? this.tooltipOn : this.tooltipOff;
    }
}
