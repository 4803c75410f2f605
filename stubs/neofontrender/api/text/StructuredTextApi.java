// Stand-in for NeoFontRender's StructuredTextApi (written from the mod's calls), with the host's
// part: running every registered plugin's middlewares over a line of text.
package neofontrender.api.text;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import neofontrender.text.StructuredText;
import neofontrender.text.pipeline.TextPipelinePlugin;

public final class StructuredTextApi {
    private static final List<TextPipelinePlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private StructuredTextApi() {
    }

    public static void register(TextPipelinePlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** The host's part: the line through each plugin's middlewares, in registration order. */
    public static StructuredText process(String text) {
        var structured = StructuredText.of(text);
        for (var plugin : PLUGINS) {
            for (var middleware : plugin.structuredMiddlewares()) {
                structured = middleware.process(structured);
            }
        }
        return structured;
    }

    /** The registered plugins' ids, for the host's listing. */
    public static List<String> pluginIds() {
        return PLUGINS.stream().map(TextPipelinePlugin::id).toList();
    }
}
