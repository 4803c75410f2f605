// Stand-in for NeoFontRender UI Enhancements' NfrTooltipApi (written from the mod's calls), with
// the host's part: building an item tooltip's document through the registered providers and
// finalizers. ModernTooltipRenderer lays the document out and draws it.
package neofontrender.api.client.tooltip;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.item.ItemStack;

public final class NfrTooltipApi {
    private static final List<DocumentProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<DocumentFinalizer> FINALIZERS = new CopyOnWriteArrayList<>();
    static volatile boolean modernRender;

    private NfrTooltipApi() {
    }

    /** The line a mod puts in a tooltip to mark where its visual goes. */
    public static String visualAnchorLine(String group, String owner) {
        return "<nfr:anchor " + group + ":" + owner + "/>";
    }

    public static void registerDocumentProvider(DocumentProvider provider) {
        PROVIDERS.add(provider);
    }

    public static void registerDocumentFinalizer(DocumentFinalizer finalizer) {
        FINALIZERS.add(finalizer);
    }

    /** isModernRender: true while a tooltip is being drawn by the modern renderer. */
    public static boolean isModernRender() {
        return modernRender;
    }

    /**
     * The host's part: the first provider's document for the tooltip (a plain one if none has
     * one), then each finalizer in registration order.
     */
    public static TooltipDocument document(ItemStack stack, List<String> lines) {
        TooltipDocument document = null;
        for (var provider : PROVIDERS) {
            var provided = provider.create(stack, lines);
            if (provided.isPresent()) {
                document = provided.get();
                break;
            }
        }
        if (document == null) {
            document = new TooltipDocument(stack, lines, List.of());
        }
        for (var finalizer : FINALIZERS) {
            document = finalizer.finish(document);
        }
        return document;
    }

    /** How many providers and finalizers are registered, for the host's listing. */
    public static int registrations() {
        return PROVIDERS.size() + FINALIZERS.size();
    }

    @FunctionalInterface
    public interface DocumentProvider {
        Optional<TooltipDocument> create(ItemStack stack, List<String> lines);
    }

    @FunctionalInterface
    public interface DocumentFinalizer {
        TooltipDocument finish(TooltipDocument document);
    }

    public enum Kind {
        GROUP
    }

    public interface VisualNode {
        Kind kind();
    }

    /** An item tooltip: its stack, its text lines and the visual nodes shown with them. */
    public static final class TooltipDocument {
        public final ItemStack stack;
        public final List<String> lines;
        public final List<VisualNode> nodes;

        public TooltipDocument(ItemStack stack, List<String> lines, List<? extends VisualNode> nodes) {
            this.stack = stack;
            this.lines = List.copyOf(lines);
            this.nodes = List.copyOf(nodes);
        }

        public static Builder builder(ItemStack stack, List<String> lines) {
            return new Builder(stack, lines);
        }

        public static final class Builder {
            private final ItemStack stack;
            private final List<String> lines;
            private final List<VisualNode> nodes = new ObjectArrayList<>();

            private Builder(ItemStack stack, List<String> lines) {
                this.stack = stack;
                this.lines = lines;
            }

            public Builder add(VisualNode node) {
                this.nodes.add(node);
                return this;
            }

            public TooltipDocument build() {
                return new TooltipDocument(this.stack, this.lines, this.nodes);
            }
        }
    }
}
