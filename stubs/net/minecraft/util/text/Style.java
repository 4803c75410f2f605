// Stand-in for Minecraft 1.12.2's Style (host stand-in, written from the mod's calls): a text
// component's colour and flags; unset values come from the parent component's style.
package net.minecraft.util.text;

import org.jetbrains.annotations.Nullable;

public class Style {
    private static final Style ROOT = new Style() {
        @Override
        public TextFormatting func_150215_a() {
            return null;
        }

        @Override
        public boolean func_150223_b() {
            return false;
        }

        @Override
        public boolean func_150242_c() {
            return false;
        }

        @Override
        public boolean func_150236_d() {
            return false;
        }

        @Override
        public boolean func_150234_e() {
            return false;
        }

        @Override
        public boolean func_150233_f() {
            return false;
        }
    };

    @Nullable
    private Style parent;
    @Nullable
    private TextFormatting color;
    @Nullable
    private Boolean bold;
    @Nullable
    private Boolean italic;
    @Nullable
    private Boolean underlined;
    @Nullable
    private Boolean strikethrough;
    @Nullable
    private Boolean obfuscated;

    private Style parent() {
        return this.parent == null ? ROOT : this.parent;
    }

    /** getColor */
    @Nullable
    public TextFormatting func_150215_a() {
        return this.color != null ? this.color : parent().func_150215_a();
    }

    /** getBold */
    public boolean func_150223_b() {
        return this.bold != null ? this.bold : parent().func_150223_b();
    }

    /** getItalic */
    public boolean func_150242_c() {
        return this.italic != null ? this.italic : parent().func_150242_c();
    }

    /** getStrikethrough */
    public boolean func_150236_d() {
        return this.strikethrough != null ? this.strikethrough : parent().func_150236_d();
    }

    /** getUnderlined */
    public boolean func_150234_e() {
        return this.underlined != null ? this.underlined : parent().func_150234_e();
    }

    /** getObfuscated */
    public boolean func_150233_f() {
        return this.obfuscated != null ? this.obfuscated : parent().func_150233_f();
    }

    /** isEmpty: nothing set here and nothing inherited */
    public boolean func_150229_g() {
        return this.color == null && this.bold == null && this.italic == null && this.underlined == null
                && this.strikethrough == null && this.obfuscated == null
                && (this.parent == null || this.parent.func_150229_g());
    }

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

    /** getFormattingCode: colour first, then the flags */
    public String func_150218_j() {
        if (func_150229_g()) {
            return "";
        }
        var sb = new StringBuilder();
        if (func_150215_a() != null) {
            sb.append(func_150215_a());
        }
        if (func_150223_b()) {
            sb.append(TextFormatting.BOLD);
        }
        if (func_150242_c()) {
            sb.append(TextFormatting.ITALIC);
        }
        if (func_150234_e()) {
            sb.append(TextFormatting.UNDERLINE);
        }
        if (func_150233_f()) {
            sb.append(TextFormatting.OBFUSCATED);
        }
        if (func_150236_d()) {
            sb.append(TextFormatting.STRIKETHROUGH);
        }
        return sb.toString();
    }

    /** createShallowCopy: the own values and the same parent */
    public Style func_150232_l() {
        var copy = new Style();
        copy.parent = this.parent;
        copy.color = this.color;
        copy.bold = this.bold;
        copy.italic = this.italic;
        copy.underlined = this.underlined;
        copy.strikethrough = this.strikethrough;
        copy.obfuscated = this.obfuscated;
        return copy;
    }
}
