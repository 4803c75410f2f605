// Stand-in for NeoFontRender's TextRenderRoute (written from the mod's calls): a route may claim a
// line of structured text and lay it out itself instead of the font.
package neofontrender.api.text.route;

public interface TextRenderRoute {
    String id();

    /** Routes are asked highest priority first. */
    default int priority() {
        return 0;
    }

    boolean supports(TextRenderRouteRequest request);

    /** The layout, or null to decline after all. */
    TextRenderRouteLayout layout(TextRenderRouteRequest request);
}
