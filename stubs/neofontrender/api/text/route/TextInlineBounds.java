// Stand-in for NeoFontRender's TextInlineBounds (written from the mod's calls): where an inline
// object of a laid-out line sits, in source indices and in pixels.
package neofontrender.api.text.route;

import neofontrender.text.InlineContent;

public record TextInlineBounds(int sourceStart, int sourceEnd, float x, float y, float width, float height,
        InlineContent content) {
}
