// Stand-in for NeoFontRender's TextRenderRouteLayout (written from the mod's calls): a line laid out
// by a route, which the host draws, measures, hit-tests and wraps through these members.
package neofontrender.api.text.route;

import java.util.List;

import neofontrender.text.StructuredText;

public interface TextRenderRouteLayout {
    String routeId();

    boolean handled();

    String source();

    StructuredText structuredText();

    /** The line's width in pixels. */
    float advance();

    float height();

    void draw(float x, float y);

    /** The source index nearest to a local x, for the cursor and clicks. */
    int sourceIndexAt(float localX);

    /** The x of a source index. */
    float widthToSource(int sourceIndex);

    /** The end of the longest source prefix that fits the width. */
    int sourceIndexFitting(float maximumWidth);

    /** The start of the longest source suffix that fits the width. */
    int sourceStartFittingReverse(float maximumWidth);

    /** Where the host breaks the line to wrap it at the width. */
    int sizeToWidth(float maximumWidth, boolean cjkLineBreak);

    List<TextInlineBounds> inlineBounds();
}
