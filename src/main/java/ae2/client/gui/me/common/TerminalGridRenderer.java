/*
 * Draws an ME terminal's slot grid. The background is stitched from header, first, repeated
 * middle, last-row and bottom pieces, then overlaid with strips for pinned rows and, in SORT_TOP
 * mode, per-slot pin backgrounds. Each slot draws its key icon and then an amount or "+" label.
 * Crafting-pinned slots get a caller-supplied PinBorder, which may call renderRainbowBorder to
 * trace a colored 18x18 outline. The GUI render state is reset after the icon and after the label,
 * so each slot starts from the same state.
 */
package ae2.client.gui.me.common;

import ae2.api.client.AEKeyRendering;
import ae2.api.config.PinDisplayMode;
import ae2.api.stacks.AmountFormat;
import ae2.client.gui.GuiRenderLayers;
import ae2.client.gui.style.Blitter;
import ae2.client.gui.style.TerminalStyle;
import ae2.container.me.common.GridInventoryEntry;
import ae2.core.AEConfig;
import ae2.core.AELog;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

public final class TerminalGridRenderer {
    /**
     * 72 is four sides of 18 pixels each, and every pixel gets its own hue step around the color
     * wheel.
     */
    private static final int RAINBOW_BORDER_PIXELS = 72;
    /**
     * Alpha on a 0-255 scale, so the border stays slightly translucent over the slot.
     */
    private static final int RAINBOW_BORDER_ALPHA = 220;

    private TerminalGridRenderer() {
    }

    public static void drawBackground(TerminalStyle style, Repo repo, List<RepoSlot> slots, PinDisplayMode pinDisplay,
            int rows, int backgroundWidth, int guiLeft, int guiTop) {
        style.getHeader().dest(guiLeft, guiTop).blit();
        int currentYPos = guiTop + style.getHeader().getSrcHeight();
        style.getFirstRow().dest(guiLeft, currentYPos).blit();
        currentYPos += style.getFirstRow().getSrcHeight();
        // The first and last rows are drawn separately, so only rows-2 middle rows repeat; for
        // example, rows=6 draws 4 middle rows. With rows of 1 or 0, the first and last rows still
        // appear.
        for (int i = 0; i < Math.max(0, rows - 2); ++i) {
            style.getRow().dest(guiLeft, currentYPos).blit();
            currentYPos += style.getRow().getSrcHeight();
        }
        style.getLastRow().dest(guiLeft, currentYPos).blit();
        currentYPos += style.getLastRow().getSrcHeight();
        var bottom = style.getBottom();
        int bottomWidth = bottom.getSrcWidth();
        int bottomHeight = bottom.getSrcHeight();
        // When widths differ, the bottom is split into a 4px left cap, a middle stretched to
        // backgroundWidth-8 and a 4px right cap. For example, a source width of 195 and a
        // background width of 230 stretches 187 source pixels to 222, with the right cap at
        // guiLeft+226.
        if (bottomWidth == backgroundWidth) {
            bottom.dest(guiLeft, currentYPos).blit();
        } else {
            int bottomX = bottom.getSrcX();
            int bottomY = bottom.getSrcY();
            bottom.copy().src(bottomX, bottomY, 4, bottomHeight)
                    .dest(guiLeft, currentYPos).blit();
            bottom.copy().src(bottomX + 4, bottomY, bottomWidth - 8, bottomHeight)
                    .dest(guiLeft + 4, currentYPos, backgroundWidth - 8, bottomHeight).blit();
            bottom.copy().src(bottomX + bottomWidth - 4, bottomY, 4, bottomHeight)
                    .dest(guiLeft + backgroundWidth - 4, currentYPos).blit();
        }
        // Each pinned row gets a 162x18 strip (9 slots of 18px) taken from texture row 204. Strips
        // are placed 7px in and stacked directly below the header.
        int pinnedRows = repo.getPinnedRowCount();
        for (int row = 0; row < pinnedRows; ++row) {
            Blitter.texture("guis/terminal.png")
                    .src(0, 204, 162, 18)
                    .dest(guiLeft + 7, guiTop + style.getHeader().getSrcHeight() + row * 18)
                    .blit();
        }
        // Per-slot pin backgrounds are only drawn when pins sort to the top.
        if (pinDisplay == PinDisplayMode.SORT_TOP) {
            drawUserPins(slots, style, guiLeft, guiTop);
        }
    }

    private static void drawUserPins(List<RepoSlot> slots, TerminalStyle style, int guiLeft, int guiTop) {
        for (RepoSlot slot : slots) {
            if (slot.isUserPinSlot()) {
                // The column selects the matching 18px slice of the same strip, so a lone pin
                // background lines up with a row strip. For example, view index 11 with 9 slots
                // per row gives column 2 and source x 36. The -1 offsets place the 18px frame one
                // pixel outside the slot's top-left.
                int col = slot.getRepoViewIndex() % style.getSlotsPerRow();
                Blitter.texture("guis/terminal.png")
                        .src(col * 18, 204, 18, 18)
                        .dest(guiLeft + slot.field_75223_e - 1, guiTop + slot.field_75221_f - 1)
                        .blit();
            }
        }
    }

    /**
     * Only entries pinned for the CRAFTING reason get a border. The border is animated while a
     * pending crafting job exists for that key.
     */
    public static void drawPinDecorations(Repo repo, List<RepoSlot> slots, PinBorder border) {
        for (RepoSlot slot : slots) {
            var entry = slot.getEntry();
            if (entry != null && entry.what() != null
                    && repo.getPinReason(entry) == PinnedKeys.PinReason.CRAFTING) {
                boolean pending = PendingCraftingJobs.hasPendingJob(entry.what());
                border.draw(slot.field_75223_e - 1, slot.field_75221_f - 1, pending);
            }
        }
    }

    public static void renderRainbowBorder(int x, int y, boolean animate) {
        // The phase repeats every 2400 time units as a fraction in [0,1). Without animation the
        // hue pattern stays fixed at phase 0.
        float phase = animate ? (Minecraft.func_71386_F() % 2400L) / 2400.0f : 0.0f;
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Shifts the quads forward by 40 in z before they are batched.
        GlStateManager.func_179109_b(0.0f, 0.0f, 40.0f);
        var tessellator = Tessellator.func_178181_a();
        var buffer = tessellator.func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < RAINBOW_BORDER_PIXELS; ++i) {
            // Each pixel's hue is i/72 plus the phase, wrapped to [0,1). For example, i=36 with
            // phase 0.75 gives 1.25 % 1 = 0.25. The packed RGB is then split into 8-bit channels.
            int rgb = Color.HSBtoRGB((i / (float) RAINBOW_BORDER_PIXELS + phase) % 1.0f, 0.95f, 1.0f);
            int red = (rgb >> 16) & 255;
            int green = (rgb >> 8) & 255;
            int blue = rgb & 255;
            addRainbowBorderPixel(buffer, x, y, i, red, green, blue);
        }
        // All 72 one-pixel quads are submitted in a single draw.
        tessellator.func_78381_a();
        GlStateManager.func_179098_w();
        GlStateManager.func_179126_j();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
        GlStateManager.func_179121_F();
    }

    private static void restoreGuiStateAfterRepoItem() {
        // Reset the GUI render state (lighting, color mask, texture, depth, blend, color) after drawing an item.
        RenderHelper.func_74518_a();
        GlStateManager.func_179135_a(true, true, true, true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void addRainbowBorderPixel(BufferBuilder buffer, int x, int y, int index, int red, int green,
            int blue) {
        // The index walks the outline clockwise: 0-17 run along the top left to right, 18-35 down
        // the right side, 36-53 along the bottom right to left, and 54-71 up the left side. For
        // example, index 40 is side 2, offset 4, which gives (x+13, y+17). Because index stays
        // below 72, the default case only sees side 3.
        int side = index / 18;
        int offset = index % 18;
        int px;
        int py;
        switch (side) {
        case 0 -> {
            px = x + offset;
            py = y;
        }
        case 1 -> {
            px = x + 17;
            py = y + offset;
        }
        case 2 -> {
            px = x + 17 - offset;
            py = y + 17;
        }
        default -> {
            px = x;
            py = y + 17 - offset;
        }
        }
        addColoredQuad(buffer, px, py, px + 1, py + 1, red, green, blue);
    }

    private static void addColoredQuad(BufferBuilder buffer, int left, int top, int right, int bottom, int red,
            int green, int blue) {
        // Emits the four corners bottom-left, bottom-right, top-right, top-left at z 0, all with
        // the same color and fixed alpha.
        buffer.func_181662_b(left, bottom, 0.0D).func_181669_b(red, green, blue, RAINBOW_BORDER_ALPHA).func_181675_d();
        buffer.func_181662_b(right, bottom, 0.0D).func_181669_b(red, green, blue, RAINBOW_BORDER_ALPHA).func_181675_d();
        buffer.func_181662_b(right, top, 0.0D).func_181669_b(red, green, blue, RAINBOW_BORDER_ALPHA).func_181675_d();
        buffer.func_181662_b(left, top, 0.0D).func_181669_b(red, green, blue, RAINBOW_BORDER_ALPHA).func_181675_d();
    }

    /**
     * Only craftable entries qualify. Any one of the craftable view, the GuiScreen check or a stored
     * amount of zero or less then turns the slot into craft-only.
     */
    public static boolean craftOnly(GridInventoryEntry entry, boolean craftableView) {
        // For example, a craftable entry with 5 stored, the view off and the GuiScreen check false
        // returns false. That slot shows its amount plus a small corner "+".
        return entry.craftable() && (craftableView || GuiScreen.func_175283_s() || entry.storedAmount() <= 0);
    }

    @FunctionalInterface
    public interface PinBorder {
        /**
         * drawPinDecorations passes true here while a crafting job for the key is pending.
         */
        void draw(int x, int y, boolean animate);
    }

    public static void drawSlot(Minecraft mc, RepoSlot slot, boolean craftableView) {
        var entry = slot.getEntry();
        // Empty slots return before any state change, so no reset is needed.
        if (entry == null || entry.what() == null) {
            return;
        }
        // A failure while drawing the icon is logged and swallowed so one bad key cannot abort the
        // whole screen draw. The state reset below still runs.
        try {
            AEKeyRendering.drawInGui(mc, slot.field_75223_e, slot.field_75221_f, entry.what());
        } catch (Exception err) {
            AELog.warn("[AppEng] AE prevented crash while drawing slot: " + err);
        }
        restoreGuiStateAfterRepoItem();

        GlStateManager.func_179094_E();
        // The label is pushed to the repository-amount layer so it renders over the icon.
        GlStateManager.func_179109_b(0.0f, 0.0f, GuiRenderLayers.REPOSITORY_AMOUNT);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        boolean useLargeFonts = AEConfig.instance().isUseLargeFonts();
        // Craft-only slots show just "+". Otherwise the formatted amount is shown, plus a small
        // "+" offset 11px up and left for craftable entries.
        if (craftOnly(entry, craftableView)) {
            StackSizeRenderer.renderSizeLabel(mc.field_71466_p, slot.field_75223_e, slot.field_75221_f, "+");
        } else {
            AmountFormat format = useLargeFonts ? AmountFormat.SLOT_LARGE_FONT : AmountFormat.SLOT;
            String amount = slot.formattedAmount(entry, format);
            StackSizeRenderer.renderSizeLabel(mc.field_71466_p, slot.field_75223_e, slot.field_75221_f, amount,
                    useLargeFonts);
            if (entry.craftable()) {
                StackSizeRenderer.renderSizeLabel(mc.field_71466_p, slot.field_75223_e - 11,
                        slot.field_75221_f - 11, "+", false);
            }
        }
        // Undoes the toggles made before the label and pops the matrix. The shared GUI state is
        // then reset again for the next slot.
        GlStateManager.func_179126_j();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        restoreGuiStateAfterRepoItem();
    }
}
