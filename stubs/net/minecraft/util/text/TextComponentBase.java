// Stand-in for Minecraft 1.12.2's TextComponentBase (host stand-in, written from the mod's calls):
// siblings, a style that the siblings inherit, and the plain and formatted text walks.
package net.minecraft.util.text;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Iterator;
import java.util.List;

public abstract class TextComponentBase implements ITextComponent {
    protected List<ITextComponent> field_150264_a = new ObjectArrayList<>();
    private Style style;

    @Override
    public ITextComponent func_150257_a(ITextComponent component) {
        component.func_150256_b().func_150221_a(func_150256_b());
        this.field_150264_a.add(component);
        return this;
    }

    @Override
    public ITextComponent func_150255_a(Style style) {
        this.style = style;
        for (ITextComponent sibling : this.field_150264_a) {
            sibling.func_150256_b().func_150221_a(func_150256_b());
        }
        return this;
    }

    @Override
    public Style func_150256_b() {
        if (this.style == null) {
            this.style = new Style();
            for (ITextComponent sibling : this.field_150264_a) {
                sibling.func_150256_b().func_150221_a(this.style);
            }
        }
        return this.style;
    }

    /** This component, then each sibling's walk, depth first. */
    @Override
    public Iterator<ITextComponent> iterator() {
        // The siblings' components come back as they are, so changes made through the walk reach
        // them; Minecraft's TextComponentBase yields copies of the siblings' components.
        var all = new ObjectArrayList<ITextComponent>();
        all.add(this);
        for (ITextComponent sibling : this.field_150264_a) {
            sibling.forEach(all::add);
        }
        return all.iterator();
    }

    @Override
    public final String func_150260_c() {
        var sb = new StringBuilder();
        for (ITextComponent component : this) {
            sb.append(component.func_150261_e());
        }
        return sb.toString();
    }

    @Override
    public final String func_150254_d() {
        var sb = new StringBuilder();
        for (ITextComponent component : this) {
            String text = component.func_150261_e();
            if (!text.isEmpty()) {
                sb.append(component.func_150256_b().func_150218_j()).append(text).append(TextFormatting.RESET);
            }
        }
        return sb.toString();
    }

    /** Copies the style and the siblings into a fresh component of the same kind. */
    protected <T extends TextComponentBase> T copyInto(T copy) {
        copy.func_150255_a(func_150256_b().func_150232_l());
        for (ITextComponent sibling : this.field_150264_a) {
            copy.func_150257_a(sibling.func_150259_f());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentBase other && this.field_150264_a.equals(other.field_150264_a)
                && func_150256_b().func_150218_j().equals(other.func_150256_b().func_150218_j());
    }

    @Override
    public int hashCode() {
        return 31 * func_150256_b().func_150218_j().hashCode() + this.field_150264_a.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + func_150260_c() + "}";
    }
}
