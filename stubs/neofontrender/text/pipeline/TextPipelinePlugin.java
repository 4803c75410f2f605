// Stand-in for NeoFontRender's TextPipelinePlugin (written from the mod's calls): a registered
// plugin contributes middlewares to the structured text pipeline.
package neofontrender.text.pipeline;

import java.util.Collection;

public interface TextPipelinePlugin {
    String id();

    Collection<? extends StructuredTextMiddleware> structuredMiddlewares();
}
