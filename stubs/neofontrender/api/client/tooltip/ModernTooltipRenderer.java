// Stand-in for NeoFontRender UI Enhancements' modern item tooltip (the host's part, which the mod
// does not call): it builds the tooltip's document, runs each line through the text pipeline and
// the routes, wraps routed lines to the width limit, draws them, and posts Forge's PostText event.
package neofontrender.api.client.tooltip;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import neofontrender.api.text.StructuredTextApi;
import neofontrender.api.text.route.TextRenderRouteApi;
import neofontrender.api.text.route.TextRenderRouteLayout;
import neofontrender.api.text.route.TextRenderRouteRequest;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ModernTooltipRenderer {
    private ModernTooltipRenderer() {
    }

    /** Lays out and draws an item tooltip at (x, y); lines wider than maxWidth are wrapped. */
    public static Rendered render(ItemStack stack, List<String> lines, int x, int y, FontRenderer font, int maxWidth) {
        var document = NfrTooltipApi.document(stack, lines);
        var laid = new ObjectArrayList<Line>();
        for (var source : document.lines) {
            wrap(source, font, maxWidth, laid);
        }
        NfrTooltipApi.modernRender = true;
        try {
            int lineY = y;
            for (var line : laid) {
                if (line.layout() != null) {
                    line.layout().draw(x, lineY);
                } else {
                    font.func_175063_a(line.source(), x, lineY, -1);
                }
                lineY += line.height();
            }
            // Other mods still hear that the tooltip's text is drawn, with the item's own lines;
            // isModernRender tells them the modern tooltip is the one rendering.
            int width = laid.stream().mapToInt(Line::width).max().orElse(0);
            MinecraftForge.EVENT_BUS.post(new RenderTooltipEvent.PostText(stack, lines, x, y, font, width));
        } finally {
            NfrTooltipApi.modernRender = false;
        }
        return new Rendered(document, laid);
    }

    private static void wrap(String source, FontRenderer font, int maxWidth, List<Line> out) {
        var layout = layout(source, font);
        // Plain text goes to the font unwrapped; only routed lines are cut, where the route says.
        while (layout != null && layout.advance() > maxWidth) {
            int cut = layout.sizeToWidth(maxWidth, false);
            if (cut <= 0 || cut >= source.length()) {
                break;
            }
            out.add(line(source.substring(0, cut), font));
            source = source.substring(cut);
            layout = layout(source, font);
        }
        out.add(line(source, font));
    }

    private static Line line(String source, FontRenderer font) {
        var layout = layout(source, font);
        return layout == null
                ? new Line(source, null, font.func_78256_a(source), 10)
                : new Line(source, layout, (int) Math.ceil(layout.advance()), (int) Math.ceil(layout.height()) + 1);
    }

    private static TextRenderRouteLayout layout(String source, FontRenderer font) {
        var structured = StructuredTextApi.process(source);
        return TextRenderRouteApi.layout(new TextRenderRouteRequest(source, structured, font));
    }

    /** A drawn line: its source, the route's layout (null when the font drew it) and its size. */
    public record Line(String source, TextRenderRouteLayout layout, int width, int height) {
    }

    public record Rendered(NfrTooltipApi.TooltipDocument document, List<Line> lines) {
    }
}
