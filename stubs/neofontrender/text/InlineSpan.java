// Stand-in for NeoFontRender's InlineSpan (written from the mod's calls): an inline object at the
// index of its U+FFFC character in the plain text.
package neofontrender.text;

public record InlineSpan(int index, InlineContent content) {
}
