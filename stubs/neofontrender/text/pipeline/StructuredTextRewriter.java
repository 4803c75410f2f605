// Stand-in for NeoFontRender's StructuredTextRewriter (written from the mod's calls): applies a
// middleware's replacements, each of which turns a range of plain text into one inline object
// (a U+FFFC character) and keeps the spans already there.
package neofontrender.text.pipeline;

import java.util.Comparator;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import neofontrender.text.InlineContent;
import neofontrender.text.InlineSpan;
import neofontrender.text.StructuredText;

public final class StructuredTextRewriter {
    private static final char OBJECT = '\uFFFC';

    private StructuredTextRewriter() {
    }

    public static Replacement inline(int start, int end, InlineContent content) {
        return new Replacement(start, end, content);
    }

    /**
     * Replaces each range by one object character. Ranges must lie in the text, not overlap and
     * not cover an existing object; a middleware breaking this is named in the error.
     */
    public static StructuredText rewrite(StructuredText input, List<Replacement> replacements, String middlewareId) {
        if (replacements.isEmpty()) {
            return input;
        }
        var sorted = new ObjectArrayList<>(replacements);
        sorted.sort(Comparator.comparingInt(Replacement::start));
        var text = input.plainText();
        var out = new StringBuilder();
        var spans = new ObjectArrayList<InlineSpan>();
        var oldSpans = input.inlineSpans();
        int pos = 0;
        int old = 0;
        for (var replacement : sorted) {
            if (replacement.start() < pos || replacement.end() <= replacement.start()
                    || replacement.end() > text.length()) {
                throw new IllegalArgumentException(middlewareId + ": bad replacement " + replacement.start() + ".."
                        + replacement.end() + " in text of length " + text.length());
            }
            // Spans before the replacement move by how much the text before them shrank.
            while (old < oldSpans.size() && oldSpans.get(old).index() < replacement.start()) {
                var span = oldSpans.get(old++);
                spans.add(new InlineSpan(span.index() - pos + out.length(), span.content()));
            }
            if (old < oldSpans.size() && oldSpans.get(old).index() < replacement.end()) {
                throw new IllegalArgumentException(middlewareId + ": replacement covers an inline object");
            }
            out.append(text, pos, replacement.start());
            spans.add(new InlineSpan(out.length(), replacement.content()));
            out.append(OBJECT);
            pos = replacement.end();
        }
        while (old < oldSpans.size()) {
            var span = oldSpans.get(old++);
            spans.add(new InlineSpan(span.index() - pos + out.length(), span.content()));
        }
        out.append(text, pos, text.length());
        return new StructuredText(out.toString(), spans);
    }

    public record Replacement(int start, int end, InlineContent content) {
    }
}
