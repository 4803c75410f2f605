// Stand-in for NeoFontRender's StructuredText (written from the mod's calls): a line's plain text,
// in which each inline object is one U+FFFC character, and the inline spans in text order.
package neofontrender.text;

import java.util.List;

public record StructuredText(String plainText, List<InlineSpan> inlineSpans) {
    public StructuredText {
        inlineSpans = List.copyOf(inlineSpans);
    }

    /** Text with no inline objects, as the pipeline receives a line before any middleware ran. */
    public static StructuredText of(String text) {
        return new StructuredText(text, List.of());
    }
}
