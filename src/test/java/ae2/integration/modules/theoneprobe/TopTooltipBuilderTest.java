/*
 * Checks how TopTooltipBuilder turns the shared tooltip calls into probe elements on a ProbeInfo.
 * Each call appends one element to the ProbeInfo's element list, in call order. That is why the
 * tests read elements back by index. Style objects only override fields that were set on them, so
 * the probe's own defaults stay in the other fields. A builder made from a TopEntityContext also
 * hands out the context through extension(), pointed at its own panel.
 */
package ae2.integration.modules.theoneprobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.integrations.igtooltip.styles.Alignment;
import ae2.api.integrations.igtooltip.styles.ItemStyle;
import ae2.api.integrations.igtooltip.styles.LayoutStyle;
import ae2.api.integrations.igtooltip.styles.NumberFormat;
import ae2.api.integrations.igtooltip.styles.ProgressStyle;
import ae2.api.integrations.theoneprobe.TopEntityContext;
import ae2.core.localization.GuiText;

import java.util.List;

import mcjty.theoneprobe.api.ElementAlignment;
import mcjty.theoneprobe.api.ProbeMode;
import mcjty.theoneprobe.apiimpl.ProbeInfo;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextFormatting;

import org.junit.jupiter.api.Test;

/** How the shared tooltip calls land on the probe: only the style fields that are set replace its defaults. */
class TopTooltipBuilderTest {
    /**
     * One ProbeInfo per test; both the field builder and any builder made from a context over it
     * append to this same element list.
     */
    private final ProbeInfo info = new ProbeInfo();
    private final TopTooltipBuilder builder = new TopTooltipBuilder(info);

    @Test
    void layoutsKeepTheDefaultsOfUnsetFieldsAndCarryTheContext() {
        var context = new TopEntityContext(ProbeMode.NORMAL, info, null, null, null, null);
        // The context wraps the same info, so the horizontal panel it adds is the first element of
        // info.
        var child = new TopTooltipBuilder(context).horizontal(new LayoutStyle().spacing(5));
        var nested = (ProbeInfo) info.elements().getFirst();
        assertTrue(nested.isHorizontal());
        assertEquals(5, nested.layout().getSpacing());
        // Alignment was not set on the style, so the probe's top-left default remains.
        assertEquals(ElementAlignment.ALIGN_TOPLEFT, nested.layout().getAlignment());
        // The child's extension is a copy of the context, pointed at the nested panel.
        assertSame(nested, child.extension(TopEntityContext.class).orElseThrow().info());

        // The colour is ARGB with full alpha; BOTTOM_RIGHT maps onto the probe's
        // ALIGN_BOTTOMRIGHT.
        builder.vertical(new LayoutStyle().borderColor(0xff00ff00).alignment(Alignment.BOTTOM_RIGHT));
        var second = (ProbeInfo) info.elements().get(1);
        assertFalse(second.isHorizontal());
        assertEquals(0xff00ff00, second.layout().getBorderColor());
        assertEquals(ElementAlignment.ALIGN_BOTTOMRIGHT, second.layout().getAlignment());
        // A context-free builder hands out no extension.
        assertTrue(builder.extension(TopEntityContext.class).isEmpty());
        // An explicit null border clears the border.
        builder.horizontal(new LayoutStyle().borderColor(null));
        // Unlike an unset field, an explicit null is passed through and leaves the layout with no
        // border colour.
        assertNull(((ProbeInfo) info.elements().get(2)).layout().getBorderColor());
    }

    @Test
    void itemsAndProgressBarsOverrideOnlyTheSetFields() {
        builder.item(ItemStack.field_190927_a, new ItemStyle().width(30));
        var item = (ProbeInfo.Item) info.elements().getFirst();
        assertEquals(30, item.style().getWidth());
        // Only the width was set; height keeps the probe default of 20.
        assertEquals(20, item.style().getHeight());

        builder.progress(5, 10, new ProgressStyle().suffix(" AE").numberFormat(NumberFormat.COMPACT).showText(false));
        var progress = (ProbeInfo.Progress) info.elements().get(1);
        assertEquals(" AE", progress.style().getSuffix());
        // Prefix was never set, so it stays at the probe's empty default, while the suffix, format
        // and text flag are replaced.
        assertEquals("", progress.style().getPrefix());
        assertEquals(mcjty.theoneprobe.api.NumberFormat.COMPACT, progress.style().getNumberFormat());
        assertFalse(progress.style().isShowText());
        // Width also keeps the probe default, 100.
        assertEquals(100, progress.style().getWidth());
    }

    @Test
    void textGoesOutAsProbeLocalizationMarkers() {
        builder.text("plain");
        // localize produces a {*key*} marker that the probe translates on its side.
        builder.addLine(builder.localize("gui.ae2.Example"));
        builder.addLabel(GuiText.Items, "12");
        builder.addLine(GuiText.Items, TextFormatting.RED);
        // The section-sign codes are Minecraft formatting: a label's value is wrapped in white (f)
        // then reset (r), and a coloured line in red (c) then reset.
        assertEquals(List.of("plain", "{*gui.ae2.Example*}", "{*gui.ae2.Items*}: \u00a7f12\u00a7r",
                "\u00a7c{*gui.ae2.Items*}\u00a7r"), info.texts());
    }
}
