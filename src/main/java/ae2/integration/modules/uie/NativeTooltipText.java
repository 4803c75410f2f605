/*
 * Turns a storage cell's tooltip data into inline tokens inside tooltip text, then draws those
 * tokens with StackTooltipRenderer through the text pipeline. encode stores each icon as a Part in
 * a shared cache under a fresh id and returns lines of token strings. process then swaps each
 * token whose part is still cached for an inline span keyed by the token text. Route claims text
 * made only of such spans, and Layout places the parts left to right, draws them and maps pixel
 * positions to source indices. A token whose cache entry was evicted stays plain text in process
 * and makes layout return null.
 */
package ae2.integration.modules.uie;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.StackTooltipRenderer;
import ae2.client.gui.TooltipImageLayout;
import ae2.items.storage.StorageCellTooltipComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neofontrender.api.text.route.TextInlineBounds;
import neofontrender.api.text.route.TextRenderRoute;
import neofontrender.api.text.route.TextRenderRouteLayout;
import neofontrender.api.text.route.TextRenderRouteRequest;
import neofontrender.text.InlineContent;
import neofontrender.text.InlineLayout;
import neofontrender.text.InlineSpan;
import neofontrender.text.StructuredText;
import neofontrender.text.pipeline.StructuredTextMiddleware;
import neofontrender.text.pipeline.StructuredTextRewriter;
import neofontrender.text.pipeline.TextPipelinePlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

final class NativeTooltipText implements TextPipelinePlugin, StructuredTextMiddleware {
    static final String ID = "ae2:cell_tooltip";
    /**
     * Tags the inline spans created by process; Route.supports rejects text holding a span of any
     * other kind.
     */
    private static final String KIND = "ae2:cell_tooltip_part";
    /**
     * Matches exactly what append writes: a lowercase hex id from NEXT_ID, then the part's
     * position in that id's snapshot list.
     */
    private static final Pattern TOKEN = Pattern.compile("<ae2:cell ([0-9a-f]+):([0-9]+)/>");
    /**
     * Each encode call takes a new id, so tokens from different tooltips never resolve to each
     * other's parts.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    // Access-ordered cache of encoded parts, keeping only the 256 most recently used tooltips.
    private static final Map<String, List<Part>> SNAPSHOTS = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Part>> eldest) {
            return size() > 256;
        }
    };

    /**
     * Returns at most two lines: the first holds one token per content stack plus an optional
     * "more" marker, the second one token per upgrade. For 3 stacks with more content and 2
     * upgrades, line one holds indices 0 to 3 and line two holds 4 and 5. Empty lines are omitted,
     * but the snapshot is stored even when both are empty.
     */
    static List<String> encode(StorageCellTooltipComponent data, FontRenderer font) {
        var parts = new ArrayList<Part>();
        var lines = new ArrayList<String>();
        var id = Long.toHexString(NEXT_ID.incrementAndGet());

        var content = new StringBuilder();
        for (var stack : data.content()) {
            // Each stack gets its own single-stack component, so each token draws one icon and
            // takes one row height of width.
            append(content, id, parts, new Part(
                    new StorageCellTooltipComponent(List.of(), List.of(stack), false, data.showAmounts()),
                    false,
                    TooltipImageLayout.ROW_HEIGHT));
        }
        if (data.hasMoreContent()) {
            // The marker part carries no stacks, only the more flag; its width is
            // font.func_78256_a on "..." plus 2, with a floor of 1.
            append(content, id, parts, new Part(
                    new StorageCellTooltipComponent(List.of(), List.of(), true, false),
                    false,
                    Math.max(1, font.func_78256_a("...") + 2)));
        }
        if (!content.isEmpty()) {
            lines.add(content.toString());
        }

        var upgrades = new StringBuilder();
        for (int i = 0; i < data.upgrades().size(); ++i) {
            var upgrade = new StorageCellTooltipComponent(List.of(data.upgrades().get(i)), List.of(), false, false);
            // Only the first upgrade is drawn with the label and measured with getWidth; later
            // upgrades take one row height each.
            int width = i == 0 ? StackTooltipRenderer.getWidth(upgrade, font) : TooltipImageLayout.ROW_HEIGHT;
            append(upgrades, id, parts, new Part(upgrade, i == 0, width));
        }
        if (!upgrades.isEmpty()) {
            lines.add(upgrades.toString());
        }

        synchronized (SNAPSHOTS) {
            // Stored as an immutable copy before the lines are returned, so the tokens can be
            // resolved as soon as the text reaches process.
            SNAPSHOTS.put(id, List.copyOf(parts));
        }
        return lines;
    }

    private static void append(StringBuilder text, String id, List<Part> parts, Part part) {
        // The index is the list size before the add, so it equals the part's position in the
        // stored list.
        text.append("<ae2:cell ").append(id).append(':').append(parts.size()).append("/>");
        parts.add(part);
    }

    /**
     * Returns null for a non-numeric index, an unknown or evicted id, or an index out of range.
     */
    private static Part find(String id, String index) {
        try {
            int i = Integer.parseInt(index);
            // In access order even get reorders the map, so reads need the same lock as the put in
            // encode.
            synchronized (SNAPSHOTS) {
                var parts = SNAPSHOTS.get(id);
                return parts != null && i >= 0 && i < parts.size() ? parts.get(i) : null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Collection<? extends StructuredTextMiddleware> structuredMiddlewares() {
        return List.of(this);
    }

    @Override
    public StructuredText process(StructuredText input) {
        // Offsets come from the plain text, and the rewriter receives them in those coordinates.
        var matcher = TOKEN.matcher(input.plainText());
        var replacements = new ArrayList<StructuredTextRewriter.Replacement>();
        while (matcher.find()) {
            var part = find(matcher.group(1), matcher.group(2));
            if (part == null) {
                continue;
            }
            // The key is the whole token text; Route.layout parses it again to find the part.
            var descriptor = new InlineContent(KIND, matcher.group(), "AE2 storage cell content", false, null,
                    Map.of(), InlineLayout.legacy(TooltipImageLayout.ROW_HEIGHT, false));
            replacements.add(StructuredTextRewriter.inline(matcher.start(), matcher.end(), descriptor));
        }
        return StructuredTextRewriter.rewrite(input, replacements, ID);
    }

    record Part(StorageCellTooltipComponent data, boolean upgradeLabel, int width) {
        void draw(FontRenderer font, float x, float y) {
            GlStateManager.func_179094_E();
            // The GlStateManager call before try is paired with the one in finally, which runs
            // even if drawing throws; the drawn width is raised to at least 16.
            try {
                GlStateManager.func_179109_b(x, y, 0.0F);
                StackTooltipRenderer.INSTANCE.drawTooltipComponent(
                        Minecraft.func_71410_x(), font, data, new TooltipImageLayout(0, 0, Math.max(16, width)),
                        upgradeLabel);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    static final class Route implements TextRenderRoute {
        @Override
        public String id() {
            return ID;
        }

        @Override
        public int priority() {
            return 1000;
        }

        @Override
        public boolean supports(TextRenderRouteRequest request) {
            var spans = request.structuredText().inlineSpans();
            if (spans.isEmpty()) return false;
            for (var span : spans) {
                if (!KIND.equals(span.content().kind())) return false;
            }
            // Only handle text made up entirely of cell parts (object replacement characters).
            return request.structuredText().plainText().replace("\uFFFC", "").isEmpty();
        }

        @Override
        public TextRenderRouteLayout layout(TextRenderRouteRequest request) {
            // Parts sit side by side with no gap. Widths 18, 18 and 14 give x = 0, 18 and 36 and a
            // total advance of 50.
            var parts = new ArrayList<PlacedPart>();
            int x = 0;
            for (var span : request.structuredText().inlineSpans()) {
                var matcher = TOKEN.matcher(span.content().key());
                // One unresolvable span makes the whole text fall outside this route.
                if (!matcher.matches()) return null;
                var part = find(matcher.group(1), matcher.group(2));
                if (part == null) return null;
                int width = part.width();
                parts.add(new PlacedPart(part, matcher.group(), x, width));
                x += width;
            }
            return new Layout(request, parts, x);
        }
    }

    record PlacedPart(Part part, String token, int x, int width) {
    }

    static final class Layout implements TextRenderRouteLayout {
        private final TextRenderRouteRequest request;
        private final List<PlacedPart> parts;
        private final List<TextInlineBounds> bounds;
        private final int width;

        Layout(TextRenderRouteRequest request, List<PlacedPart> parts, int width) {
            this.request = request;
            this.parts = List.copyOf(parts);
            this.width = width;
            var measured = new ArrayList<TextInlineBounds>();
            // The search resumes past each match, so the i-th part takes the i-th occurrence in
            // the source and pairs with the i-th inline span.
            int search = 0;
            for (int i = 0; i < parts.size(); ++i) {
                var part = parts.get(i);
                int start = request.source().indexOf(part.token(), search);
                int end = start + part.token().length();
                measured.add(new TextInlineBounds(start, end, part.x(), 0.0F, part.width(), height(),
                        request.structuredText().inlineSpans().get(i).content()));
                search = end;
            }
            this.bounds = List.copyOf(measured);
        }

        @Override
        public String routeId() {
            return ID;
        }

        @Override
        public boolean handled() {
            return true;
        }

        @Override
        public String source() {
            return request.source();
        }

        @Override
        public StructuredText structuredText() {
            return request.structuredText();
        }

        @Override
        public float advance() {
            return width;
        }

        @Override
        public float height() {
            return TooltipImageLayout.ROW_HEIGHT;
        }

        @Override
        public List<TextInlineBounds> inlineBounds() {
            return bounds;
        }

        List<PlacedPart> parts() {
            return parts;
        }

        @Override
        public void draw(float x, float y) {
            for (var part : parts) {
                part.part().draw(request.font(), x + part.x(), y);
            }
        }

        @Override
        public int sourceIndexAt(float localX) {
            // The left half of a part maps to its token start and the right half to its end. For x
            // = 18 and width 18, localX 20 gives the start and 30 gives the end; past every part
            // gives the source length.
            for (var bound : bounds) {
                if (localX < bound.x() + bound.width() / 2.0F) return bound.sourceStart();
                if (localX < bound.x() + bound.width()) return bound.sourceEnd();
            }
            return source().length();
        }

        @Override
        public float widthToSource(int sourceIndex) {
            // An index at or before a token's start gives that part's left edge, and an index
            // inside the token gives its right edge.
            for (var bound : bounds) {
                if (sourceIndex <= bound.sourceStart()) return bound.x();
                if (sourceIndex < bound.sourceEnd()) return bound.x() + bound.width();
            }
            return width;
        }

        @Override
        public int sourceIndexFitting(float maximumWidth) {
            // Counts only whole parts. Widths 18, 18 and 14 with a maximum of 40 fit two parts and
            // return the end of the second token; 0 means even the first part overflows.
            int end = 0;
            for (var bound : bounds) {
                if (bound.x() + bound.width() > maximumWidth) break;
                end = bound.sourceEnd();
            }
            return end;
        }

        @Override
        public int sourceStartFittingReverse(float maximumWidth) {
            // Walks back from the last part while the span from its left edge to the line's end
            // fits. With a total of 50 and a maximum of 20, the third part (x = 36, needs 14) fits
            // and the second (needs 32) does not, so this returns the third token's start.
            int start = source().length();
            for (int i = bounds.size() - 1; i >= 0; --i) {
                var bound = bounds.get(i);
                if (width - bound.x() > maximumWidth) break;
                start = bound.sourceStart();
            }
            return start;
        }

        @Override
        public int sizeToWidth(float maximumWidth, boolean cjkLineBreak) {
            int fitting = sourceIndexFitting(maximumWidth);
            // When nothing fits, the first part is taken anyway, so a split always advances;
            // supports guarantees bounds is not empty.
            return fitting > 0 ? fitting : bounds.getFirst().sourceEnd();
        }
    }
}
