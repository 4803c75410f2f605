// Stand-in for Minecraft 1.12.2's Style (host stand-in, written from the mod's calls): a text
// component's colour; an unset colour comes from the parent component's style.
package net.minecraft.util.text;

import org.jetbrains.annotations.Nullable;

public class Style {
    @Nullable
    private Style parent;
    @Nullable
    private TextFormatting color;

    /** setColor */
    public Style func_150238_a(@Nullable TextFormatting color) {
        this.color = color;
        return this;
    }

    /** setParentStyle */
    public Style func_150221_a(Style parent) {
        this.parent = parent;
        return this;
    }

    /** getFormattingCode: the code of the own or nearest inherited colour, else nothing */
    public String func_150218_j() {
        for (Style style = this; style != null; style = style.parent) {
            if (style.color != null) {
                return style.color.toString();
            }
        }
        return "";
    }

    /** createShallowCopy: the own colour and the same parent */
    public Style func_150232_l() {
        var copy = new Style();
        copy.parent = this.parent;
        copy.color = this.color;
        return copy;
    }
}
