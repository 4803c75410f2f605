// Stand-in for Minecraft 1.12.2's TextComponentTranslation (host stand-in, written from the mod's
// calls): a lang key with arguments, translated through the loaded lang files. The text is split
// at %s and %n$s into literal parts and the arguments, so that component arguments keep their
// styles; a missing key shows the key itself.
package net.minecraft.util.text;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.text.translation.I18n;

public class TextComponentTranslation extends TextComponentBase {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final Object[] formatArgs;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.formatArgs = args;
        for (Object arg : args) {
            if (arg instanceof ITextComponent component) {
                component.func_150256_b().func_150221_a(func_150256_b());
            }
        }
    }

    private List<ITextComponent> children() {
        var children = new ObjectArrayList<ITextComponent>();
        String format = I18n.func_74838_a(this.key);
        Matcher m = ARG.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            literal(children, format.substring(last, m.start()));
            last = m.end();
            // Any letter after % takes an argument here, as %s does; Minecraft's
            // TextComponentTranslation accepts only %s and %%, and throws for the others.
            if (m.group(2).equals("%")) {
                literal(children, "%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < this.formatArgs.length) {
                Object arg = this.formatArgs[index];
                if (arg instanceof ITextComponent component) {
                    children.add(component);
                } else {
                    literal(children, String.valueOf(arg));
                }
            }
        }
        literal(children, format.substring(last));
        return children;
    }

    private void literal(List<ITextComponent> children, String text) {
        if (!text.isEmpty()) {
            var part = new TextComponentString(text);
            part.func_150256_b().func_150221_a(func_150256_b());
            children.add(part);
        }
    }

    @Override
    public String func_150261_e() {
        var sb = new StringBuilder();
        for (ITextComponent child : children()) {
            sb.append(child.func_150260_c());
        }
        return sb.toString();
    }

    /** The translated parts (with the arguments' own walks), then the siblings' walks. */
    @Override
    public Iterator<ITextComponent> iterator() {
        // Children and siblings are yielded as they are here; Minecraft yields copies of them.
        var all = new ObjectArrayList<ITextComponent>();
        for (ITextComponent child : children()) {
            child.forEach(all::add);
        }
        for (ITextComponent sibling : this.field_150264_a) {
            sibling.forEach(all::add);
        }
        return all.iterator();
    }

    @Override
    public TextComponentTranslation func_150259_f() {
        var args = new Object[this.formatArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = this.formatArgs[i] instanceof ITextComponent c ? c.func_150259_f() : this.formatArgs[i];
        }
        return copyInto(new TextComponentTranslation(this.key, args));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentTranslation other && other.key.equals(this.key)
                && Arrays.equals(other.formatArgs, this.formatArgs) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + this.key.hashCode()) + Arrays.hashCode(this.formatArgs);
    }
}
