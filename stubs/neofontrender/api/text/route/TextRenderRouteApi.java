// Stand-in for NeoFontRender's TextRenderRouteApi (written from the mod's calls), with the host's
// part: offering a line to the registered routes, highest priority first.
package neofontrender.api.text.route;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TextRenderRouteApi {
    private static final List<TextRenderRoute> ROUTES = new CopyOnWriteArrayList<>();

    private TextRenderRouteApi() {
    }

    public static void register(TextRenderRoute route) {
        ROUTES.add(route);
        // Stable, so routes of equal priority keep their registration order.
        ROUTES.sort(Comparator.comparingInt(TextRenderRoute::priority).reversed());
    }

    /** The host's part: the first route that supports the line and lays it out, or null for the font. */
    public static TextRenderRouteLayout layout(TextRenderRouteRequest request) {
        for (var route : ROUTES) {
            if (route.supports(request)) {
                var layout = route.layout(request);
                if (layout != null) {
                    return layout;
                }
            }
        }
        return null;
    }

    /** The registered routes' ids, for the host's listing. */
    public static List<String> routeIds() {
        return ROUTES.stream().map(TextRenderRoute::id).toList();
    }
}
