// Stand-in for NeoFontRender's InlineContent (written from the mod's calls): what an inline object
// is (kind and key), how it is described and laid out.
package neofontrender.text;

import java.util.Map;

public record InlineContent(String kind, String key, String description, boolean tint, InlineRaster raster,
        Map<String, String> attributes, InlineLayout layout) {
}
