// Stand-in for NeoFontRender's StructuredTextMiddleware (written from the mod's calls): one step
// of the text pipeline, turning structured text into new structured text.
package neofontrender.text.pipeline;

import neofontrender.text.StructuredText;

public interface StructuredTextMiddleware {
    String id();

    StructuredText process(StructuredText input);
}
