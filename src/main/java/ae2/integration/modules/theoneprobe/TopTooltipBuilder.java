/*
 * Adapts the TooltipBuilder interface to the probe's IProbeInfo panel, translating each layout,
 * item, entity, icon and progress style into the probe's native style. A style starts from the
 * probe's defaults and copies only the fields that are set. Nested horizontal and vertical layouts
 * return child builders that keep the same block or entity context around the nested panel. Text
 * lines, labels and localization go through TopTooltipFormatter.
 */
package ae2.integration.modules.theoneprobe;

import ae2.api.integrations.igtooltip.TooltipBuilder;
import ae2.api.integrations.igtooltip.styles.EntityStyle;
import ae2.api.integrations.igtooltip.styles.IconStyle;
import ae2.api.integrations.igtooltip.styles.ItemStyle;
import ae2.api.integrations.igtooltip.styles.LayoutStyle;
import ae2.api.integrations.igtooltip.styles.ProgressStyle;
import ae2.api.integrations.igtooltip.styles.TextStyle;
import ae2.api.integrations.theoneprobe.TopBlockContext;
import ae2.api.integrations.theoneprobe.TopEntityContext;
import ae2.core.localization.LocalizationEnum;

import java.util.Objects;
import java.util.Optional;

import mcjty.theoneprobe.api.ElementAlignment;
import mcjty.theoneprobe.api.IEntityStyle;
import mcjty.theoneprobe.api.ILayoutStyle;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.NumberFormat;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextFormatting;

import org.jetbrains.annotations.Nullable;

public class TopTooltipBuilder implements TooltipBuilder {
    private final IProbeInfo probeInfo;
    /**
     * Holds a TopBlockContext, a TopEntityContext, or null when built from a bare IProbeInfo.
     */
    private final @Nullable Object context;

    public TopTooltipBuilder(IProbeInfo probeInfo) {
        this(probeInfo, null);
    }

    public TopTooltipBuilder(TopBlockContext context) {
        this(context.info(), context);
    }

    public TopTooltipBuilder(TopEntityContext context) {
        this(context.info(), context);
    }

    private TopTooltipBuilder(IProbeInfo probeInfo, @Nullable Object context) {
        // A null panel fails here at construction rather than at the first drawing call.
        this.probeInfo = Objects.requireNonNull(probeInfo);
        this.context = context;
    }

    @Override
    public <T> Optional<T> extension(Class<T> type) {
        // With a null context, isInstance is false for every type, so the result is empty. For
        // example, extension(TopBlockContext.class) returns the context only when this builder was
        // made from a block context.
        return type.isInstance(context) ? Optional.of(type.cast(context)) : Optional.empty();
    }

    /**
     * Rebuilds the context around the nested panel so that extension() still works inside nested
     * layouts; only the info field differs from the parent's context.
     */
    private TopTooltipBuilder child(IProbeInfo info) {
        if (context instanceof TopBlockContext block) {
            return new TopTooltipBuilder(new TopBlockContext(
                    block.mode(),
                    info,
                    block.player(),
                    block.world(),
                    block.state(),
                    block.hit()));
        }

        if (context instanceof TopEntityContext entity) {
            return new TopTooltipBuilder(new TopEntityContext(
                    entity.mode(),
                    info,
                    entity.player(),
                    entity.world(),
                    entity.entity(),
                    entity.hit()));
        }

        // A builder without a context yields children without one as well.
        return new TopTooltipBuilder(info);
    }

    @Override
    public TooltipBuilder horizontal(LayoutStyle style) {
        return child(probeInfo.horizontal(layoutStyle(style)));
    }

    @Override
    public TooltipBuilder vertical(LayoutStyle style) {
        return child(probeInfo.vertical(layoutStyle(style)));
    }

    private ILayoutStyle layoutStyle(LayoutStyle style) {
        // A fresh default style is taken on each call, so settings never carry over between
        // layouts.
        var nativeStyle = probeInfo.defaultLayoutStyle();
        if (style.hasBorderColor()) {
            nativeStyle.borderColor(style.borderColor());
        }
        // A null spacing or alignment leaves the probe's default in place; the border color is
        // copied only when hasBorderColor() reports one.
        if (style.spacing() != null) {
            nativeStyle.spacing(style.spacing());
        }
        if (style.alignment() != null) {
            ElementAlignment alignment;
            switch (style.alignment()) {
                case TOP_LEFT:
                    alignment = ElementAlignment.ALIGN_TOPLEFT;
                    break;
                case CENTER:
                    alignment = ElementAlignment.ALIGN_CENTER;
                    break;
                case BOTTOM_RIGHT:
                    alignment = ElementAlignment.ALIGN_BOTTOMRIGHT;
                    break;
                default:
                    throw new MatchException(null, null);
            }
            nativeStyle.alignment(alignment);
        }
        return nativeStyle;
    }

    @Override
    public void text(String text, TextStyle style) {
        probeInfo.text(text, probeInfo.defaultTextStyle());
    }

    @Override
    public void item(ItemStack stack, ItemStyle style) {
        var nativeStyle = probeInfo.defaultItemStyle();
        if (style.width() != null) {
            nativeStyle.width(style.width());
        }
        if (style.height() != null) {
            nativeStyle.height(style.height());
        }
        probeInfo.item(stack, nativeStyle);
    }

    @Override
    public void itemLabel(ItemStack stack, TextStyle style) {
        probeInfo.itemLabel(stack, probeInfo.defaultTextStyle());
    }

    /**
     * Shared by both entity overloads, so width, height and scale map the same way whether the
     * entity is given by id or as an instance.
     */
    private IEntityStyle entityStyle(EntityStyle style) {
        var nativeStyle = probeInfo.defaultEntityStyle();
        if (style.width() != null) {
            nativeStyle.width(style.width());
        }
        if (style.height() != null) {
            nativeStyle.height(style.height());
        }
        if (style.scale() != null) {
            nativeStyle.scale(style.scale());
        }
        return nativeStyle;
    }

    @Override
    public void entity(String entityId, EntityStyle style) {
        probeInfo.entity(entityId, entityStyle(style));
    }

    @Override
    public void entity(Entity entity, EntityStyle style) {
        probeInfo.entity(entity, entityStyle(style));
    }

    @Override
    public void icon(ResourceLocation texture, int u, int v, int width, int height, IconStyle style) {
        var nativeStyle = probeInfo.defaultIconStyle();
        // Each of the four size fields is copied only when it is non-null; the u, v, width and
        // height arguments are passed through unchanged.
        if (style.width() != null) {
            nativeStyle.width(style.width());
        }
        if (style.height() != null) {
            nativeStyle.height(style.height());
        }
        if (style.textureWidth() != null) {
            nativeStyle.textureWidth(style.textureWidth());
        }
        if (style.textureHeight() != null) {
            nativeStyle.textureHeight(style.textureHeight());
        }
        probeInfo.icon(texture, u, v, width, height, nativeStyle);
    }

    @Override
    public void progress(long current, long maximum, ProgressStyle style) {
        var nativeStyle = probeInfo.defaultProgressStyle();
        if (style.width() != null) {
            nativeStyle.width(style.width());
        }
        if (style.height() != null) {
            nativeStyle.height(style.height());
        }
        if (style.borderColor() != null) {
            nativeStyle.borderColor(style.borderColor());
        }
        if (style.backgroundColor() != null) {
            nativeStyle.backgroundColor(style.backgroundColor());
        }
        if (style.filledColor() != null) {
            nativeStyle.filledColor(style.filledColor());
        }
        if (style.alternateFilledColor() != null) {
            nativeStyle.alternateFilledColor(style.alternateFilledColor());
        }
        if (style.showText() != null) {
            nativeStyle.showText(style.showText());
        }
        if (style.prefix() != null) {
            nativeStyle.prefix(style.prefix());
        }
        if (style.suffix() != null) {
            nativeStyle.suffix(style.suffix());
        }
        if (style.lifeBar() != null) {
            nativeStyle.lifeBar(style.lifeBar());
        }
        if (style.armorBar() != null) {
            nativeStyle.armorBar(style.armorBar());
        }
        if (style.numberFormat() != null) {
            // Maps by constant name, so the format name must exist in the probe's NumberFormat.
            // Enum.valueOf throws IllegalArgumentException for a name that has no match there.
            nativeStyle.numberFormat(NumberFormat.valueOf(style.numberFormat().name()));
        }
        probeInfo.progress(current, maximum, nativeStyle);
    }

    @Override
    public String localize(LocalizationEnum text) {
        return TopTooltipFormatter.localize(text);
    }

    @Override
    public String localize(String translationKey) {
        return TopTooltipFormatter.localize(translationKey);
    }

    @Override
    public void addLine(String line) {
        // Uses the panel's plain text call with no style argument; every addLine and addLabel
        // overload ends here.
        probeInfo.text(line);
    }

    @Override
    public void addLine(LocalizationEnum line) {
        addLine(TopTooltipFormatter.localize(line));
    }

    @Override
    public void addLine(LocalizationEnum line, TextFormatting formatting) {
        // The line is localized first and then styled, so formatting wraps the translated text
        // rather than the key.
        addLine(TopTooltipFormatter.style(TopTooltipFormatter.localize(line), formatting));
    }

    @Override
    public void addLabel(LocalizationEnum label, String value) {
        // Values without an explicit formatting are shown in white.
        addLabel(label, value, TextFormatting.WHITE);
    }

    @Override
    public void addLabel(LocalizationEnum label, String value, TextFormatting valueFormatting) {
        addLine(TopTooltipFormatter.labeledValue(label, value, valueFormatting));
    }
}
