/*
 * Tests how a storage cell's tooltip contents are carried through a text-token route in the modern
 * tooltip renderer. NativeTooltipText.encode stores a snapshot of the contents and returns lines
 * of <ae2:cell id:index/> tokens, one per part. The middleware's process turns tokens it still has
 * cached into inline spans. The Route lays those spans out, hit-tests them and wraps them by whole
 * parts. UieTooltipCompat.Backend decides where the token lines go in a tooltip document. The
 * vanilla PostText path draws the same parts itself when the modern renderer is not in use.
 */
package ae2.integration.modules.uie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.core.definitions.AEItems;
import ae2.items.storage.BasicStorageCellItem;
import ae2.items.storage.StorageCellTooltipComponent;

import examplehost.ExampleHost;

import neofontrender.api.client.tooltip.ModernTooltipRenderer;
import neofontrender.api.client.tooltip.NfrTooltipApi.TooltipDocument;
import neofontrender.api.text.route.TextRenderRouteRequest;
import neofontrender.text.StructuredText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

class UieTooltipTest {
    private static final Item STONE = new Item().setRegistryName("test", "stone");
    private static final Item CARD = new Item().setRegistryName("test", "card");
    /**
     * One or more whole cell tokens and nothing else: a hex id, a colon and a decimal part index.
     */
    private static final String TOKENS = "(<ae2:cell [0-9a-f]+:[0-9]+/>)+";
    /**
     * A plain renderer, used only for measuring in encode and layout.
     */
    private final FontRenderer font = new FontRenderer();

    static {
        // Registered once when the class loads, before any test builds an AEItemKey or stack from
        // these items.
        ForgeRegistries.ITEMS.register(STONE);
        ForgeRegistries.ITEMS.register(CARD);
    }

    /** Records the text drawn, and whether the modern tooltip was rendering at the time. */
    static final class RecordingFont extends FontRenderer {
        final List<String> drawn = new ArrayList<>();

        @Override
        public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
            // Text drawn outside modern rendering gets a suffix, which lets the assertions tell
            // the two paths apart.
            this.drawn.add(text + (UieTooltipCompat.isRendering() ? "" : " (not modern)"));
            return super.func_175065_a(text, x, y, color, dropShadow);
        }
    }

    private static GenericStack stone(long amount) {
        return new GenericStack(AEItemKey.of(STONE), amount);
    }

    private static List<String> tooltip(ItemStack stack) {
        // Line one is the display name; the item then appends its own information lines with a
        // null world, like a normal tooltip.
        var lines = new ArrayList<>(List.of(stack.func_82833_r()));
        stack.func_77973_b().func_77624_a(stack, null, lines, ITooltipFlag.TooltipFlags.NORMAL);
        return lines;
    }

    private static ItemStack filledCell() {
        var cell = AEItems.STORAGE_CELL.stack();
        var tag = new NBTTagCompound();
        var items = new NBTTagList();
        // Six stone stacks with amounts 1 to 6; the tooltip shows only the first five and then
        // "...".
        for (int i = 1; i <= 6; i++) {
            items.func_74742_a(GenericStack.writeTag(stone(i)));
        }
        var upgrades = new NBTTagList();
        // Two separate card entries, written to NBT, make up the upgrade list.
        upgrades.func_74742_a(new ItemStack(CARD).func_77955_b(new NBTTagCompound()));
        upgrades.func_74742_a(new ItemStack(CARD).func_77955_b(new NBTTagCompound()));
        tag.func_74782_a("items", items);
        tag.func_74782_a("upgrades", upgrades);
        cell.func_77982_d(tag);
        return cell;
    }

    // A cell's contents and upgrades are drawn inline in the modern tooltip.
    @Test
    void cellTooltipIsDrawnInlineThroughTheRoute() {
        ExampleHost.start();
        var cell = filledCell();
        var recording = new RecordingFont();
        var renderItem = Minecraft.func_71410_x().func_175599_af();
        // Renders at 0,0 with a 60-pixel wrap width, using the recording font.
        var lines = ModernTooltipRenderer.render(cell, tooltip(cell), 0, 0, recording, 60).lines();

        // Five stacks shown plus "...", then two upgrades, wrapped at 60 px between whole parts:
        // 17+17+17, 17+17+20 ("..."), 56+17 (label and icon, taken whole though wider), 17.
        assertEquals("Storage Cell", lines.get(0).source());
        assertNull(lines.get(0).layout());
        // 51 = 17+17+17, 54 = 17+17+20, 73 = 56+17, and 17 for the last upgrade icon.
        assertEquals(List.of(51, 54, 73, 17), lines.stream().skip(1).map(ModernTooltipRenderer.Line::width).toList());
        for (var line : lines.subList(1, lines.size())) {
            assertTrue(line.source().matches(TOKENS), line.source());
            assertEquals(NativeTooltipText.ID, line.layout().routeId());
        }
        // Every part reached the renderer while the modern tooltip rendered: the five amounts, the
        // marker and the label written, the upgrade icon drawn last. The vanilla image drawing
        // hears the tooltip's PostText too and stays out, so nothing is drawn twice.
        assertEquals(List.of("Storage Cell", "1", "2", "3", "4", "5", "...", "Upgrades:"), recording.drawn);
        // Item icons go through the item renderer rather than the font, so the last upgrade is
        // checked there.
        assertSame(CARD, renderItem.lastStack().func_77973_b());
    }

    @Test
    void vanillaTooltipDrawsTheImageOverItsReservedLines() {
        ExampleHost.start();
        var cell = filledCell();
        var recording = new RecordingFont();
        // Posting PostText directly, with no modern render running, takes the vanilla drawing
        // path, so every drawn text carries the suffix.
        MinecraftForge.EVENT_BUS.post(new RenderTooltipEvent.PostText(cell, tooltip(cell), 0, 0, recording, 100));
        assertEquals(List.of("1", "2", "3", "4", "5", "...", "Upgrades:").stream().map(t -> t + " (not modern)")
                .toList(), recording.drawn);
    }

    @Test
    void encodeWritesOneTokenPerPartAndOnlyCachedTokensResolve() {
        var data = new StorageCellTooltipComponent(List.of(new ItemStack(CARD)), List.of(stone(1), stone(2)), true,
                true);
        var lines = NativeTooltipText.encode(data, this.font);
        assertEquals(2, lines.size());
        // "<ae2:cell " is 10 characters long, so the id runs from index 10 up to the next colon.
        var id = lines.get(0).substring(10, lines.get(0).indexOf(':', 10));
        // Part indices are numbered in one sequence across both lines: 0 to 2 on the first line, 3
        // on the second.
        assertEquals("<ae2:cell " + id + ":0/><ae2:cell " + id + ":1/><ae2:cell " + id + ":2/>", lines.get(0));
        assertEquals("<ae2:cell " + id + ":3/>", lines.get(1));
        // Either line is left out when it has no parts.
        assertEquals(1, NativeTooltipText.encode(new StorageCellTooltipComponent(List.of(), List.of(stone(1)),
                false, true), this.font).size());

        var middleware = new NativeTooltipText();
        // The known token becomes one U+FFFC placeholder holding an inline span; the index 9 token
        // has no part, so it stays as text, as does the leading "x".
        var processed = middleware.process(StructuredText.of("x" + lines.get(1) + "<ae2:cell " + id + ":9/>"));
        assertEquals("x\uFFFC<ae2:cell " + id + ":9/>", processed.plainText());
        // The span's key is the exact token text it replaced.
        assertEquals(lines.get(1), processed.inlineSpans().getFirst().content().key());
        // After 256 newer tooltips the snapshot is gone, and its tokens stay plain text.
        for (int i = 0; i < 256; i++) {
            NativeTooltipText.encode(data, this.font);
        }
        assertEquals(lines.get(1), middleware.process(StructuredText.of(lines.get(1))).plainText());
    }

    @Test
    void normalisationPutsTheTokensAtTheFirstReservedOrAnchorLine() {
        var cell = new ItemStack(new BasicStorageCellItem());
        var data = new StorageCellTooltipComponent(List.of(), List.of(stone(1)), false, true);
        // The document starts with the anchor line, then the reserved lines from a real cell
        // tooltip, then a footer.
        var lines = new ArrayList<>(List.of("Cell", UieTooltipCompat.Backend.ANCHOR));
        var reserved = tooltip(filledCell());
        lines.addAll(reserved.subList(1, reserved.size()));
        lines.add("Footer");
        var normalized = UieTooltipCompat.Backend.normalizeDocument(
                new TooltipDocument(cell, lines, List.of(new UieTooltipCompat.Backend.NativeContent(data))), this.font);
        // Name, one token line and the footer: the anchor and every reserved line collapse into
        // the single encoded line.
        assertEquals(3, normalized.lines.size());
        assertTrue(normalized.lines.get(1).matches(TOKENS));
        assertEquals("Footer", normalized.lines.get(2));
        // No content node: the document is left as it is; no anchor: no document at all.
        var plain = new TooltipDocument(cell, lines, List.of());
        // Without a content node, the same instance comes back unchanged.
        assertSame(plain, UieTooltipCompat.Backend.normalizeDocument(plain, this.font));
        assertTrue(UieTooltipCompat.Backend.createDocument(cell, List.of("Cell")).isEmpty());
        // A plain Item stack gets no document either, even though the lines carry the anchor.
        assertTrue(UieTooltipCompat.Backend.createDocument(new ItemStack(STONE), lines).isEmpty());
    }

    @Test
    void routeHitTestsAndWrapsByWholeParts() {
        var data = new StorageCellTooltipComponent(List.of(), List.of(stone(1), stone(2), stone(3)), false, true);
        // Three parts fit on the first encoded line.
        var source = NativeTooltipText.encode(data, this.font).getFirst();
        var route = new NativeTooltipText.Route();
        var request = new TextRenderRouteRequest(source, new NativeTooltipText().process(StructuredText.of(source)),
                this.font);
        var mixed = "x" + source;
        // The route only accepts text made up entirely of tokens, so one leading character is
        // enough to make it refuse.
        assertFalse(route.supports(new TextRenderRouteRequest(mixed,
                new NativeTooltipText().process(StructuredText.of(mixed)), this.font)));
        assertTrue(route.supports(request));

        var layout = route.layout(request);
        // All three tokens have the same length, because they share an id and their indices are
        // single digits.
        int token = source.length() / 3;
        // Three stacks at 17 px each.
        assertEquals(51.0F, layout.advance());
        // Left half of a part maps to its start, right half to its end.
        assertEquals(token, layout.sourceIndexAt(17.0F + 8.0F));
        // Position 26 is past that midpoint, so it maps to the part's end, which is the third
        // token's start.
        assertEquals(2 * token, layout.sourceIndexAt(17.0F + 9.0F));
        assertEquals(source.length(), layout.sourceIndexAt(60.0F));
        // An index inside a token maps to the part's right edge.
        assertEquals(34.0F, layout.widthToSource(token + 1));
        assertEquals(17.0F, layout.widthToSource(token));
        // 50 px holds two parts (34) but not three (51).
        assertEquals(2 * token, layout.sourceIndexFitting(50.0F));
        // Counting back from the end, 34 px holds the last two parts, which begin at the second
        // token.
        assertEquals(token, layout.sourceStartFittingReverse(34.0F));
        // Wrapping never cuts inside a token, and takes one part even when none fits.
        assertEquals(2 * token, layout.sizeToWidth(40.0F, false));
        // Even when 5 px fits no 17 px part, one whole part is taken.
        assertEquals(token, layout.sizeToWidth(5.0F, false));
    }
}
