/*
 * Hooks storage-cell tooltips into the neofontrender tooltip pipeline when the
 * neofontrender_ui_enhancements mod is loaded. init registers the text plugin, the render route,
 * the document provider and the finalizer once. The provider attaches the cell's tooltip data as a
 * NativeContent node, and the finalizer later replaces the anchor or reserved lines with token
 * lines from NativeTooltipText.encode.
 */
package ae2.integration.modules.uie;

import ae2.api.storage.cells.IStackTooltipDataProvider;
import ae2.client.gui.StackTooltipRenderer;
import ae2.items.storage.StorageCellTooltipComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import neofontrender.api.client.tooltip.NfrTooltipApi;
import neofontrender.api.text.StructuredTextApi;
import neofontrender.api.text.route.TextRenderRouteApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class UieTooltipCompat {
    /**
     * Read once at class load. Both entry points check it before touching Backend, whose static
     * fields call NfrTooltipApi as soon as that class initializes.
     */
    private static final boolean LOADED = Loader.isModLoaded("neofontrender_ui_enhancements");

    private UieTooltipCompat() {
    }

    public static void init() {
        if (LOADED) {
            Backend.init();
        }
    }

    public static boolean isRendering() {
        return LOADED && Backend.isRendering();
    }

    public static final class Backend {
        public static final String ANCHOR = NfrTooltipApi.visualAnchorLine("items", "ae2");
        private static final NfrTooltipApi.DocumentProvider PROVIDER = Backend::createDocument;
        private static final NfrTooltipApi.DocumentFinalizer FINALIZER = Backend::normalizeDocument;
        private static boolean initialized;

        private Backend() {
        }

        static void init() {
            // Keeps repeated init calls from registering the plugin, route, provider and finalizer
            // twice.
            if (initialized) return;
            StructuredTextApi.register(new NativeTooltipText());
            TextRenderRouteApi.register(new NativeTooltipText.Route());
            NfrTooltipApi.registerDocumentProvider(PROVIDER);
            NfrTooltipApi.registerDocumentFinalizer(FINALIZER);
            initialized = true;
        }

        static boolean isRendering() {
            return NfrTooltipApi.isModernRender();
        }

        static Optional<NfrTooltipApi.TooltipDocument> createDocument(ItemStack stack, List<String> lines) {
            // No document unless the item implements IStackTooltipDataProvider and the lines hold
            // an anchor or reserved line to replace; a tooltip image with zero rows also yields
            // empty.
            if (stack == null || stack.func_190926_b()
                    || !(stack.func_77973_b() instanceof IStackTooltipDataProvider provider)
                    || findAnchor(lines) < 0) {
                return Optional.empty();
            }
            return provider.getTooltipImage(stack)
                    .filter(data -> data.getRowCount() > 0)
                    .map(data -> NfrTooltipApi.TooltipDocument.builder(stack, lines)
                            .add(new NativeContent(data)).build());
        }

        static NfrTooltipApi.TooltipDocument normalizeDocument(NfrTooltipApi.TooltipDocument document) {
            return normalizeDocument(document, Minecraft.func_71410_x().field_71466_p);
        }

        // Replaces the anchor/reserved lines with the encoded cell content, inserted once.
        static NfrTooltipApi.TooltipDocument normalizeDocument(NfrTooltipApi.TooltipDocument document,
                FontRenderer font) {
            StorageCellTooltipComponent data = null;
            // Only the first NativeContent node is used.
            for (var node : document.nodes) {
                if (node instanceof NativeContent(var component)) {
                    data = component;
                    break;
                }
            }
            if (data != null && findAnchor(document.lines) >= 0) {
                var lines = new ArrayList<String>();
                boolean addedContent = false;
                // The first anchor or reserved line becomes the encoded lines and every later one
                // is dropped, so encode runs once and creates one cache entry. For example, [name,
                // anchor, reserved, lore] becomes [name, contents line, upgrades line, lore].
                for (String line : document.lines) {
                    if (StackTooltipRenderer.isReservedTooltipLine(line) || ANCHOR.equals(line)) {
                        if (!addedContent) lines.addAll(NativeTooltipText.encode(data, font));
                        addedContent = true;
                    } else {
                        lines.add(line);
                    }
                }
                return new NfrTooltipApi.TooltipDocument(document.stack, lines, document.nodes);
            }
            // Returned unchanged when there is no NativeContent node or no line to replace.
            return document;
        }

        /**
         * Index of the first line that is the anchor or a reserved line, or -1 if there is none.
         */
        public static int findAnchor(List<String> lines) {
            for (int i = 0; i < lines.size(); ++i) {
                if (ANCHOR.equals(lines.get(i)) || StackTooltipRenderer.isReservedTooltipLine(lines.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        public record NativeContent(StorageCellTooltipComponent data) implements NfrTooltipApi.VisualNode {
            @Override
            public NfrTooltipApi.Kind kind() {
                return NfrTooltipApi.Kind.GROUP;
            }
        }
    }
}
