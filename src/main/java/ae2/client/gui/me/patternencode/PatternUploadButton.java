/*
 * Button that starts pattern upload through a Boolean consumer. Its normal action passes false,
 * and a press while the open screen is an AEBaseGui handling a right click passes true. The
 * tooltip joins fixed upload text, the target from a supplier read each time it is built, and a
 * selection hint.
 */
package ae2.client.gui.me.patternencode;

import ae2.client.gui.AEBaseGui;
import ae2.client.gui.Icon;
import ae2.client.gui.widgets.DynamicIconButton;
import ae2.container.me.patternencode.ContainerPatternEncodingTerm;
import ae2.core.localization.ButtonToolTips;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Button to upload the encoded pattern.
 */
public final class PatternUploadButton extends DynamicIconButton {
    /**
     * Size of the button in pixels.
     */
    public static final int SIZE = 12;

    /**
     * Kept so the right-click path can pass true, since the normal action lambda only ever passes
     * false.
     */
    private final Consumer<Boolean> upload;

    /**
     * Uses the terminal's upload method and tooltip target. The button starts hidden until
     * setVisibility is called again.
     */
    PatternUploadButton(ContainerPatternEncodingTerm terminal) {
        this(terminal::uploadPattern, terminal::uploadTargetTooltip);
        setVisibility(false);
    }

    public PatternUploadButton(Consumer<Boolean> upload, Supplier<ITextComponent> target) {
        super(() -> Icon.PATTERN_UPLOAD,
                ButtonToolTips.PatternUpload.text(),
                () -> List.of(ButtonToolTips.PatternUpload.text(),
                        target.get(),
                        ButtonToolTips.PatternUploadSelectHint.text()
                ),
                () -> upload.accept(false)
        );
        this.upload = upload;
        // Fits the icon to the 12-pixel button size.
        setFittedIconSize(SIZE);
    }

    @Override
    public boolean func_146116_c(@NotNull Minecraft minecraft, int xPos, int yPos) {
        var pressed = super.func_146116_c(minecraft, xPos, yPos);
        // The true call happens only when the press succeeded and the screen reports right-click
        // handling. The returned pressed result stays the same either way.
        if (pressed && minecraft.field_71462_r instanceof AEBaseGui<?> gui && gui.isHandlingRightClick()) {
            upload.accept(true);
        }
        return pressed;
    }
}
