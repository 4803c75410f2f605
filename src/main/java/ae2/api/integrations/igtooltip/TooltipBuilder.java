package ae2.api.integrations.igtooltip;

import ae2.api.integrations.igtooltip.styles.EntityStyle;
import ae2.api.integrations.igtooltip.styles.IconStyle;
import ae2.api.integrations.igtooltip.styles.ItemStyle;
import ae2.api.integrations.igtooltip.styles.LayoutStyle;
import ae2.api.integrations.igtooltip.styles.ProgressStyle;
import ae2.api.integrations.igtooltip.styles.TextStyle;
import ae2.core.localization.LocalizationEnum;

import java.util.Optional;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextFormatting;

/**
 * Only the localize, addLine and addLabel methods are abstract. Every rich element falls back to
 * plain text lines or to nothing.
 */
public interface TooltipBuilder {

    /**
     * Attempt to receive a special object for this builder allowing access to functionalities not implemented in
     * TooltipBuilder.
     *
     * @param type Requested object type extension.
     * @return the requested extension object implementing the type given in input, or empty if it is not available.
     */
    default <T> Optional<T> extension(Class<T> type) {
        return Optional.empty();
    }

    /**
     * Create an horizontal layout container.
     *
     * @param style an optional style to apply
     * @return This object.
     */
    default TooltipBuilder horizontal(LayoutStyle style) {
        // The layout default ignores the style and changes no layout. It returns this so chained
        // calls keep working.
        return this;
    }

    /**
     * Create an horizontal layout container.
     *
     * @return This object.
     */
    default TooltipBuilder horizontal() {
        return horizontal(new LayoutStyle());
    }

    /**
     * Create a vertical layout (default layout).
     *
     * @param style an optional style to apply
     * @return This object.
     */
    default TooltipBuilder vertical(LayoutStyle style) {
        return this;
    }

    /**
     * Create a vertical layout (default layout).
     *
     * @return This object.
     */
    default TooltipBuilder vertical() {
        return vertical(new LayoutStyle());
    }

    /**
     * Text params
     *
     * @param text text to display
     * @see ae2.api.integrations.igtooltip.styles.TextStyle
     */
    default void text(String text, TextStyle style) {
        // By default the style is ignored and the text becomes one plain line.
        addLine(text);
    }

    /**
     * Text
     *
     * @param text text to display
     */
    default void text(String text) {
        text(text, new TextStyle());
    }

    /**
     * No-op by default. Without an override, items, entities and icons are left out of the tooltip
     * with no error.
     */
    default void item(ItemStack stack, ItemStyle style) {
        // -no-op default implementation
    }

    default void item(ItemStack stack) {
        item(stack, new ItemStyle());
    }

    default void itemLabel(ItemStack stack, TextStyle style) {
        // A stack for which func_190926_b is true adds no line.
        if (stack.func_190926_b()) {
            return;
        }
        // The default adds one text line and ignores the style.
        addLine(stack.func_82833_r());
    }

    default void itemLabel(ItemStack stack) {
        itemLabel(stack, new TextStyle());
    }

    default void entity(String entityName, EntityStyle style) {
        // -no-op default implementation
    }

    default void entity(String entityName) {
        entity(entityName, new EntityStyle());
    }

    default void entity(Entity entity, EntityStyle style) {
        // -no-op default implementation
    }

    default void entity(Entity entity) {
        entity(entity, new EntityStyle());
    }

    default void icon(ResourceLocation texture, int u, int v, int w, int h, IconStyle style) {
        // -no-op default implementation
    }

    default void icon(ResourceLocation texture, int u, int v, int w, int h) {
        icon(texture, u, v, w, h, new IconStyle());
    }

    default void progress(long progress, long maxProgress, ProgressStyle style) {
        // Text is hidden only when showText is exactly FALSE. A null value still shows the text.
        if (!Boolean.FALSE.equals(style.showText())) {
            // The default formats only the current value and does not use maxProgress.
            addLine(style.formatText(progress));
        }
    }

    default void progress(long progress, long maxProgress) {
        progress(progress, maxProgress, new ProgressStyle());
    }

    String localize(LocalizationEnum localization);

    String localize(String translationKey);

    void addLine(String value);

    void addLine(LocalizationEnum line);

    void addLine(LocalizationEnum line, TextFormatting formatting);

    void addLabel(LocalizationEnum label, String value);

    void addLabel(LocalizationEnum label, String value, TextFormatting valueFormatting);
}
