// Stand-in for NeoFontRender's TextRenderRouteRequest (written from the mod's calls): the line's
// source text, its structured form after the pipeline, and the font it is drawn with.
package neofontrender.api.text.route;

import neofontrender.text.StructuredText;

import net.minecraft.client.gui.FontRenderer;

public record TextRenderRouteRequest(String source, StructuredText structuredText, FontRenderer font) {
}
