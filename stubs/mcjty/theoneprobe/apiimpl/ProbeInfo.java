// Stand-in for TheOneProbe's probe panel (the other mod's part, written from the mod's calls): it
// keeps every element a provider adds, in order, with the style it was given, so the host (and a
// test) can read what a look at a block or entity showed. Nothing is drawn.
package mcjty.theoneprobe.apiimpl;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import mcjty.theoneprobe.api.ElementAlignment;
import mcjty.theoneprobe.api.IEntityStyle;
import mcjty.theoneprobe.api.IIconStyle;
import mcjty.theoneprobe.api.IItemStyle;
import mcjty.theoneprobe.api.ILayoutStyle;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.IProgressStyle;
import mcjty.theoneprobe.api.ITextStyle;
import mcjty.theoneprobe.api.NumberFormat;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Each call is recorded as an element object appended to this panel's list, in call order.
 * horizontal and vertical add a nested ProbeInfo and return it, so later calls on the returned
 * value fill that nested panel, while every other element method returns this panel. The default
 * style methods hand out a fresh mutable style on each call, and the element methods cast the
 * given style to the matching nested class of this stub; the style passed to text and itemLabel is
 * not kept. texts() walks the nested panels depth first and gathers only the Text elements, so
 * item labels, icons and progress bars add nothing to it.
 */
public final class ProbeInfo implements IProbeInfo {
    private final boolean horizontal;
    private final LayoutStyle layout;
    private final List<Object> elements = new ObjectArrayList<>();

    /** The top panel: vertical, in the default layout. */
    public ProbeInfo() {
        this(false, new LayoutStyle());
    }

    private ProbeInfo(boolean horizontal, LayoutStyle layout) {
        this.horizontal = horizontal;
        this.layout = layout;
    }

    public boolean isHorizontal() {
        return this.horizontal;
    }

    public LayoutStyle layout() {
        return this.layout;
    }

    /** The elements in the order they were added; a nested layout is a ProbeInfo. */
    public List<Object> elements() {
        return this.elements;
    }

    /** Every text element's text, nested layouts included, in the order they are shown. */
    public List<String> texts() {
        List<String> out = new ObjectArrayList<>();
        for (Object element : this.elements) {
            if (element instanceof Text text) {
                out.add(text.text());
            } else if (element instanceof ProbeInfo nested) {
                out.addAll(nested.texts());
            }
        }
        return out;
    }

    @Override
    public LayoutStyle defaultLayoutStyle() {
        return new LayoutStyle();
    }

    @Override
    public TextStyle defaultTextStyle() {
        return new TextStyle();
    }

    @Override
    public ItemStyle defaultItemStyle() {
        return new ItemStyle();
    }

    @Override
    public EntityStyle defaultEntityStyle() {
        return new EntityStyle();
    }

    @Override
    public IconStyle defaultIconStyle() {
        return new IconStyle();
    }

    @Override
    public ProgressStyle defaultProgressStyle() {
        return new ProgressStyle();
    }

    @Override
    public IProbeInfo horizontal(ILayoutStyle style) {
        return add(new ProbeInfo(true, (LayoutStyle) style));
    }

    @Override
    public IProbeInfo vertical(ILayoutStyle style) {
        return add(new ProbeInfo(false, (LayoutStyle) style));
    }

    private ProbeInfo add(ProbeInfo nested) {
        this.elements.add(nested);
        return nested;
    }

    @Override
    public IProbeInfo text(String text) {
        return text(text, defaultTextStyle());
    }

    @Override
    public IProbeInfo text(String text, ITextStyle style) {
        this.elements.add(new Text(text));
        return this;
    }

    @Override
    public IProbeInfo item(ItemStack stack, IItemStyle style) {
        this.elements.add(new Item(stack, (ItemStyle) style));
        return this;
    }

    @Override
    public IProbeInfo itemLabel(ItemStack stack, ITextStyle style) {
        this.elements.add(new ItemLabel(stack));
        return this;
    }

    @Override
    public IProbeInfo entity(String entityName, IEntityStyle style) {
        this.elements.add(new EntityElement(entityName, null, (EntityStyle) style));
        return this;
    }

    @Override
    public IProbeInfo entity(Entity entity, IEntityStyle style) {
        this.elements.add(new EntityElement(null, entity, (EntityStyle) style));
        return this;
    }

    @Override
    public IProbeInfo icon(ResourceLocation texture, int u, int v, int width, int height, IIconStyle style) {
        this.elements.add(new Icon(texture, u, v, width, height, (IconStyle) style));
        return this;
    }

    @Override
    public IProbeInfo progress(long current, long max, IProgressStyle style) {
        this.elements.add(new Progress(current, max, (ProgressStyle) style));
        return this;
    }

    public record Text(String text) {
    }

    public record Item(ItemStack stack, ItemStyle style) {
    }

    public record ItemLabel(ItemStack stack) {
    }

    /** Either the entity's registry name or the entity itself. */
    public record EntityElement(String entityName, Entity entity, EntityStyle style) {
    }

    public record Icon(ResourceLocation texture, int u, int v, int width, int height, IconStyle style) {
    }

    public record Progress(long current, long max, ProgressStyle style) {
    }

    public static final class LayoutStyle implements ILayoutStyle {
        private Integer borderColor;
        private int spacing = 2;
        private ElementAlignment alignment = ElementAlignment.ALIGN_TOPLEFT;

        @Override
        public LayoutStyle borderColor(Integer color) {
            this.borderColor = color;
            return this;
        }

        @Override
        public LayoutStyle spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        @Override
        public LayoutStyle alignment(ElementAlignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public Integer getBorderColor() {
            return this.borderColor;
        }

        public int getSpacing() {
            return this.spacing;
        }

        public ElementAlignment getAlignment() {
            return this.alignment;
        }
    }

    public static final class TextStyle implements ITextStyle {
    }

    public static final class ItemStyle implements IItemStyle {
        private int width = 20;
        private int height = 20;

        @Override
        public ItemStyle width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public ItemStyle height(int height) {
            this.height = height;
            return this;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }

    public static final class EntityStyle implements IEntityStyle {
        private int width = 25;
        private int height = 25;
        private float scale = 1.0f;

        @Override
        public EntityStyle width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public EntityStyle height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public EntityStyle scale(float scale) {
            this.scale = scale;
            return this;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }

    public static final class IconStyle implements IIconStyle {
        private int width = 16;
        private int height = 16;
        private int textureWidth = 256;
        private int textureHeight = 256;

        @Override
        public IconStyle width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IconStyle height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IconStyle textureWidth(int textureWidth) {
            this.textureWidth = textureWidth;
            return this;
        }

        @Override
        public IconStyle textureHeight(int textureHeight) {
            this.textureHeight = textureHeight;
            return this;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }

    public static final class ProgressStyle implements IProgressStyle {
        private int width = 100;
        private int height = 12;
        private int borderColor = 0xffffffff;
        private int backgroundColor = 0xff000000;
        private int filledColor = 0xffaaaaaa;
        private int alternateFilledColor = 0xffaaaaaa;
        private boolean showText = true;
        private String prefix = "";
        private String suffix = "";
        private boolean lifeBar;
        private boolean armorBar;
        private NumberFormat numberFormat = NumberFormat.FULL;

        @Override
        public ProgressStyle width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public ProgressStyle height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public ProgressStyle borderColor(int color) {
            this.borderColor = color;
            return this;
        }

        @Override
        public ProgressStyle backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        @Override
        public ProgressStyle filledColor(int color) {
            this.filledColor = color;
            return this;
        }

        @Override
        public ProgressStyle alternateFilledColor(int color) {
            this.alternateFilledColor = color;
            return this;
        }

        @Override
        public ProgressStyle showText(boolean showText) {
            this.showText = showText;
            return this;
        }

        @Override
        public ProgressStyle prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        @Override
        public ProgressStyle suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        @Override
        public ProgressStyle lifeBar(boolean lifeBar) {
            this.lifeBar = lifeBar;
            return this;
        }

        @Override
        public ProgressStyle armorBar(boolean armorBar) {
            this.armorBar = armorBar;
            return this;
        }

        @Override
        public ProgressStyle numberFormat(NumberFormat format) {
            this.numberFormat = format;
            return this;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public int getBorderColor() {
            return this.borderColor;
        }

        public boolean isShowText() {
            return this.showText;
        }

        public String getPrefix() {
            return this.prefix;
        }

        public String getSuffix() {
            return this.suffix;
        }

        public NumberFormat getNumberFormat() {
            return this.numberFormat;
        }
    }
}
