/*
 * Tracks one enum setting's current value and the values allowed for it, and turns presses into
 * handler calls. The host calls mousePressed on the press, which records the direction and whether
 * Ctrl opened the popup. The release then reaches onPress through IconButton, which calls the
 * handler unless the popup was opened. The handler gets only the button and the direction. The
 * button changes its own value only through set and through a pick in the popup.
 */
package ae2.client.gui.widgets;

import ae2.api.config.Setting;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.TerminalStyle;
import ae2.api.config.ViewItems;
import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Icon;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * A button that shows the current value of an enum setting. A left press moves to the next valid
 * value and a right press to the previous one (the handler decides what a change means); with Ctrl
 * held, a press opens a popup of every valid value instead.
 */
public class SettingToggleButton<T extends Enum<T>> extends IconButton {
    private final Setting<T> setting;
    private final IHandler<SettingToggleButton<T>> handler;
    /** Values the availability check allows; setValidValues adds or removes more. */
    private final EnumSet<T> validValues;
    private T currentValue;
    /** Which way the press being handled cycles. */
    private boolean backwards;
    /** Whether the press being handled opened the value popup instead. */
    private boolean popupOpened;

    @FunctionalInterface
    public interface IHandler<B> {
        void handle(B button, boolean backwards);
    }

    public SettingToggleButton(Setting<T> setting, T value, Predicate<T> available,
            IHandler<SettingToggleButton<T>> handler) {
        this.setting = setting;
        this.currentValue = value;
        this.handler = handler;
        // The set is keyed by the value's declaring enum class, and only values that the setting
        // offers and the check accepts enter it.
        this.validValues = EnumSet.noneOf(value.getDeclaringClass());
        for (T candidate : setting.getValues()) {
            if (available.test(candidate)) {
                this.validValues.add(candidate);
            }
        }
    }

    public Setting<T> getSetting() {
        return this.setting;
    }

    public void set(T value) {
        this.currentValue = value;
    }

    public void setValidValues(T value, boolean valid) {
        // This can add values the availability check rejected, and can remove the current value
        // without changing it.
        if (valid) {
            this.validValues.add(value);
        } else {
            this.validValues.remove(value);
        }
    }

    /** The valid value after (or before) the current one, wrapping round; the current one if none. */
    public T getNextValue(boolean backwards) {
        // Walks every constant in declaration order, not the setting's value list, so cycling
        // follows the enum's order.
        T[] all = this.currentValue.getDeclaringClass().getEnumConstants();
        int index = this.currentValue.ordinal();
        for (int step = 1; step <= all.length; step++) {
            // Example: with constants A, B, C, D, current B and only A valid, forward tries C,
            // then D, then wraps to A. The last step reaches the current value itself.
            T candidate = all[Math.floorMod(index + (backwards ? -step : step), all.length)];
            if (this.validValues.contains(candidate)) {
                return candidate;
            }
        }
        return this.currentValue;
    }

    /**
     * A press on the button: returns whether it landed. With Ctrl held it opens the value popup on
     * the host; otherwise the value changes when the press is released ({@link #onPress()}).
     */
    public boolean mousePressed(Minecraft mc, int mouseX, int mouseY, int mouseButton, AEBaseGui<?> host) {
        // Only the left and right buttons count, and only where the superclass hit test places the
        // press on the button.
        if ((mouseButton != 0 && mouseButton != 1) || !this.func_146116_c(mc, mouseX, mouseY)) {
            return false;
        }
        this.backwards = mouseButton == 1;
        // Ctrl is read at the press, so letting go of it before the release still skips the
        // change.
        this.popupOpened = GuiScreen.func_146271_m();
        if (this.popupOpened) {
            openSelectionPopup(host);
        }
        return true;
    }

    /** Shows the value popup on the host screen, within the whole screen. */
    protected void openSelectionPopup(AEBaseGui<?> host) {
        host.openPopup(createSelectionPopup(0, 0, host.field_146294_l, host.field_146295_m));
    }

    /** A popup of the valid values beside this button; picking one sets it through the handler. */
    public GridSelectionPopup<T> createSelectionPopup(int minX, int minY, int maxX, int maxY) {
        List<GridSelectionPopup.Entry<T>> entries = GridSelectionPopup.entries();
        // Entries follow EnumSet order, which is declaration order, so the popup lists values the
        // way the button cycles.
        for (T value : this.validValues) {
            entries.add(GridSelectionPopup.Entry.icon(value, iconOf(value), List.of(valueName(value))));
        }
        return GridSelectionPopup.forButton(this, minX, minY, maxX, maxY, entries, this.currentValue, picked -> {
            // The handler moves one step, so it is pointed at the picked value from the one
            // before it.
            this.currentValue = picked;
            // Example: with A, B and C all valid and C picked, currentValue becomes B, and a
            // handler stepping forward lands on C.
            this.currentValue = getNextValue(true);
            this.handler.handle(this, false);
        });
    }

    /** The release of a press: a press that opened the popup changes nothing itself. */
    @Override
    protected void onPress() {
        if (!this.popupOpened) {
            this.handler.handle(this, this.backwards);
        }
        // Both flags reset after every release, so a release with no recorded press cycles
        // forward.
        this.popupOpened = false;
        this.backwards = false;
    }

    @Override
    protected Icon getIcon() {
        return iconOf(this.currentValue);
    }

    @Override
    public List<ITextComponent> getTooltipMessage() {
        List<ITextComponent> lines = new ObjectArrayList<>();
        // The setting's name comes first, then the current value's, both as translation keys built
        // from the setting name.
        lines.add(new TextComponentTranslation("gui.ae2.setting." + this.setting.getName()));
        lines.add(valueName(this.currentValue));
        return lines;
    }

    private ITextComponent valueName(T value) {
        return new TextComponentTranslation(
                "gui.ae2.setting." + this.setting.getName() + "." + value.name().toLowerCase(Locale.ROOT));
    }

    private static Icon iconOf(Enum<?> value) {
        // A pattern switch over the enum's type: an enum not listed here falls back to the cycle
        // icon.
        return switch (value) {
            case SortOrder order -> switch (order) {
                case NAME -> Icon.SORT_BY_NAME;
                case AMOUNT -> Icon.SORT_BY_AMOUNT;
                case MOD -> Icon.SORT_BY_MOD;
            };
            case SortDir dir -> dir == SortDir.ASCENDING ? Icon.SORT_ASCENDING : Icon.SORT_DESCENDING;
            case ViewItems view -> switch (view) {
                case ALL -> Icon.VIEW_ALL;
                case STORED -> Icon.VIEW_STORED;
                case CRAFTABLE -> Icon.VIEW_CRAFTABLE;
                case FLOWING -> Icon.VIEW_FLOWING;
            };
            // This is the config enum imported above, not the style class of the same name in the
            // gui style package.
            case TerminalStyle style -> switch (style) {
                case SMALL -> Icon.TERMINAL_STYLE_SMALL;
                case MEDIUM -> Icon.TERMINAL_STYLE_MEDIUM;
                case TALL -> Icon.TERMINAL_STYLE_TALL;
                case FULL -> Icon.TERMINAL_STYLE_FULL;
            };
            default -> Icon.S_CYCLE;
        };
    }
}
