package ae2.core.localization;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/** Texts of the mod's screens, by lang key gui.ae2.NAME. */
public enum GuiText {
    SearchTooltip;

    public ITextComponent text() {
        return new TextComponentTranslation("gui.ae2." + this.name());
    }
}
