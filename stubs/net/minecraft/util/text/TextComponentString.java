// Stand-in for Minecraft 1.12.2's TextComponentString (host stand-in, written from the mod's
// calls): literal text.
package net.minecraft.util.text;

/**
 * Holds a fixed literal string as its own text, and compares and hashes by that text plus the base
 * component's state.
 */
public class TextComponentString extends TextComponentBase {
    private final String text;

    public TextComponentString(String text) {
        this.text = text;
    }

    @Override
    public String func_150261_e() {
        return this.text;
    }

    @Override
    public TextComponentString func_150259_f() {
        return copyInto(new TextComponentString(this.text));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentString other && other.text.equals(this.text) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + this.text.hashCode();
    }
}
