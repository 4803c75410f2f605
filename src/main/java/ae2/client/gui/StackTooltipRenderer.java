/*
 * Lays out and draws the extra image that storage cell tooltips carry. First, reserveTooltipLines
 * adds blank-looking lines to the tooltip text so the host makes the box tall enough. After the
 * host has drawn the text, the PostText handler builds a TooltipImageLayout from those lines and
 * draws the image over them. getWidth lets a caller size the box to the widest row. All drawing is
 * pushed forward in depth, and text is pushed further than the icons.
 */
package ae2.client.gui;

import ae2.api.stacks.AmountFormat;
import ae2.api.stacks.GenericStack;
import ae2.api.storage.cells.IStackTooltipDataProvider;
import ae2.integration.modules.uie.UieTooltipCompat;
import ae2.items.storage.StorageCellTooltipComponent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Draws a storage cell's tooltip image: its content stacks in 17 px cells, a "..." marker when it
 * holds more, and its upgrades (the first one after a label). A tooltip keeps room for the image
 * with reserved lines, which show as blank text.
 */
public final class StackTooltipRenderer {
    public static final StackTooltipRenderer INSTANCE = new StackTooltipRenderer();

    /** Only formatting codes, so a vanilla tooltip shows it as an empty line. */
    private static final String RESERVED_LINE = "\u00a7a\u00a7e\u00a72\u00a7r";
    private static final String MORE = "...";
    private static final int LABEL_GAP = 2;

    private StackTooltipRenderer() {
    }

    /**
     * Uses an exact comparison, so a line that merely contains these codes is not treated as
     * reserved.
     */
    public static boolean isReservedTooltipLine(String line) {
        return RESERVED_LINE.equals(line);
    }

    /**
     * Adds the reserved lines for the stack's image: as many 10 px text lines as cover its rows.
     */
    public static void reserveTooltipLines(IStackTooltipDataProvider provider, ItemStack stack, List<String> lines) {
        // A provider with no image gives 0 rows, and so no reserved lines.
        int rows = provider.getTooltipImage(stack).map(StorageCellTooltipComponent::getRowCount).orElse(0);
        // Rounds up to whole 10 px lines: if ROW_HEIGHT is 17, two rows need (34 + 9) / 10 = 4
        // lines.
        for (int i = 0; i < (rows * TooltipImageLayout.ROW_HEIGHT + 9) / 10; i++) {
            lines.add(RESERVED_LINE);
        }
    }

    /**
     * The width of the image on one row: its content cells and "more" marker, or its upgrades with
     * the label before them.
     */
    public static int getWidth(StorageCellTooltipComponent data, FontRenderer font) {
        // Each content stack takes one ROW_HEIGHT-wide cell; the marker adds its text width plus 2
        // px.
        int content = data.content().size() * TooltipImageLayout.ROW_HEIGHT
                + (data.hasMoreContent() ? moreWidth(font) : 0);
        // With no upgrades this row adds no width, and the label is measured only when there are
        // upgrades.
        int upgrades = data.upgrades().isEmpty() ? 0
                : labelWidth(font) + data.upgrades().size() * TooltipImageLayout.ROW_HEIGHT;
        // The image is as wide as its wider row: 3 cells of 17 px against a 40 px label plus one
        // upgrade gives max(51, 57) = 57.
        return Math.max(content, upgrades);
    }

    private static int moreWidth(FontRenderer font) {
        return font.func_78256_a(MORE) + 2;
    }

    private static int labelWidth(FontRenderer font) {
        return font.func_78256_a(upgradesLabel()) + LABEL_GAP;
    }

    private static String upgradesLabel() {
        // Looked up on every call, so the label follows the current language.
        return I18n.func_135052_a("gui.ae2.tooltip.upgrades");
    }

    /**
     * Draws the image at the layout's origin: content rows first, then the upgrade row below them.
     */
    public void drawTooltipComponent(Minecraft mc, FontRenderer font, StorageCellTooltipComponent data,
            TooltipImageLayout layout, boolean upgradeLabel) {
        var content = data.content();
        // Computed once, because the layout needs the marker width to place both the marker and
        // the upgrade row.
        int moreWidth = data.hasMoreContent() ? moreWidth(font) : 0;
        GlStateManager.func_179094_E();
        try {
            // Moves the whole image to the TOOLTIP_IMAGE depth that GuiRenderLayers sets.
            GlStateManager.func_179109_b(0.0F, 0.0F, GuiRenderLayers.TOOLTIP_IMAGE);
            for (int i = 0; i < content.size(); i++) {
                var stack = content.get(i);
                // Each generic stack is drawn through an item stack that wraps it, so keys that
                // are not items still get an icon.
                var icon = GenericStack.wrapInItemStack(stack);
                int x = layout.cellX(i);
                int y = layout.cellY(i);
                mc.func_175599_af().func_180450_b(icon, x, y);
                if (data.showAmounts()) {
                    // The amount sits in the cell's bottom right corner, where an item's count goes.
                    var amount = stack.what().formatAmount(stack.amount(), AmountFormat.SLOT);
                    // Right-aligned: a 12 px wide amount starts at x + 4 so that it ends at the
                    // cell's 16 px edge, and y + 9 puts it in the lower half.
                    drawText(() -> font.func_175063_a(amount, x + 16 - font.func_78256_a(amount), y + 9,
                            0xFFFFFFFF));
                }
            }
            // The marker goes where the layout places it after the last cell, 4 px below that
            // row's top.
            if (data.hasMoreContent()) {
                drawText(() -> font.func_175063_a(MORE, layout.moreX(content.size(), moreWidth),
                        layout.moreY(content.size(), moreWidth) + 4, 0xFFAAAAAA));
            }
            if (!data.upgrades().isEmpty()) {
                // With no content and no marker, the upgrade row starts at the top of the image;
                // otherwise it starts below the content height the layout computes.
                int y = content.isEmpty() && !data.hasMoreContent() ? layout.y()
                        : layout.y() + layout.contentHeight(content.size(), moreWidth);
                int x = layout.x();
                // With the label off, the upgrade icons start at the left edge of the image.
                if (upgradeLabel) {
                    int labelX = x;
                    drawText(() -> font.func_175063_a(upgradesLabel(), labelX, y + 4, 0xFFAAAAAA));
                    x += labelWidth(font);
                }
                for (var upgrade : data.upgrades()) {
                    mc.func_175599_af().func_180450_b(upgrade, x, y);
                    // Upgrades are spaced one ROW_HEIGHT apart, the same step getWidth counts.
                    x += TooltipImageLayout.ROW_HEIGHT;
                }
            }
        } finally {
            // The finally keeps the matrix stack balanced if a draw call throws.
            GlStateManager.func_179121_F();
        }
    }

    /** Text goes above the item icons of the same image. */
    private static void drawText(Runnable draw) {
        GlStateManager.func_179094_E();
        try {
            // The translation adds to the image's own push, so text ends up at TOOLTIP_IMAGE_TEXT
            // depth overall.
            GlStateManager.func_179109_b(0.0F, 0.0F,
                    GuiRenderLayers.TOOLTIP_IMAGE_TEXT - GuiRenderLayers.TOOLTIP_IMAGE);
            draw.run();
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws the image of a vanilla item tooltip over its reserved lines, once the host has drawn the
     * text. The modern tooltip of UI Enhancements draws the image inline instead, so this does
     * nothing while it renders.
     */
    @SubscribeEvent
    public void onTooltipText(RenderTooltipEvent.PostText event) {
        var stack = event.getStack();
        // Only items that implement IStackTooltipDataProvider get an image; the pattern match also
        // binds the provider for the lambda.
        if (UieTooltipCompat.isRendering() || !(stack.func_77973_b() instanceof IStackTooltipDataProvider provider)) {
            return;
        }
        // A null layout is taken to mean the tooltip has no place for the image, and then nothing
        // is drawn.
        var layout = TooltipImageLayout.vanilla(event.getX(), event.getY(), event.getWidth(), event.getLines());
        if (layout != null) {
            // The upgrades label is always shown on vanilla tooltips.
            provider.getTooltipImage(stack).ifPresent(data -> drawTooltipComponent(Minecraft.func_71410_x(),
                    event.getFontRenderer(), data, layout, true));
        }
    }
}
