/*
 * Builds the four amount buttons of the processing encoding screen, each handing a prebuilt
 * operation to the caller's consumer when pressed.
 */
package ae2.client.gui.me.patternencode;

import ae2.client.gui.widgets.SmallTextTooltipButton;
import ae2.core.localization.ButtonToolTips;
import ae2.parts.encoding.ProcessingPatternAmountHelper.Operation;

import java.util.function.Consumer;

import net.minecraft.util.text.TextComponentString;

/**
 * The amount buttons of a processing pattern: every amount times or divided by 2 and 3.
 */
public final class ProcessingEncodingPanel {
    private ProcessingEncodingPanel() {
    }

    /**
     * In pairs, multiply before divide, so a two-column layout puts multiplication on the left.
     */
    public static SmallTextTooltipButton[] createAmountButtons(Consumer<Operation> onPress) {
        // Two factors times two operations; the array comes out as ×2, ÷2, ×3, ÷3.
        var buttons = new SmallTextTooltipButton[4];
        var i = 0;
        for (long factor : new long[]{2, 3}) {
            // Operations are built once per factor and captured, so every press of a button hands
            // over the same instance.
            var multiply = Operation.multiply(factor);
            var divide = Operation.divide(factor);
            // The label is the operator sign followed by the factor, and the tooltip names the
            // factor too.
            buttons[i++] = new SmallTextTooltipButton(new TextComponentString("\u00d7" + factor),
                    ButtonToolTips.MultiplyAmounts.text(factor), () -> onPress.accept(multiply));
            buttons[i++] = new SmallTextTooltipButton(new TextComponentString("\u00f7" + factor),
                    ButtonToolTips.DivideAmounts.text(factor), () -> onPress.accept(divide));
        }
        return buttons;
    }
}
