// Stand-in for TheOneProbe's API (the other mod, written from the mod's calls): the panel a
// provider adds elements to. Text between STARTLOC and ENDLOC is a translation key that the
// probe translates where it is shown.
package mcjty.theoneprobe.api;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public interface IProbeInfo {
    String STARTLOC = "{*";
    String ENDLOC = "*}";

    ILayoutStyle defaultLayoutStyle();

    ITextStyle defaultTextStyle();

    IItemStyle defaultItemStyle();

    IEntityStyle defaultEntityStyle();

    IIconStyle defaultIconStyle();

    IProgressStyle defaultProgressStyle();

    /** A nested panel laying its elements side by side. */
    IProbeInfo horizontal(ILayoutStyle style);

    /** A nested panel laying its elements one under another. */
    IProbeInfo vertical(ILayoutStyle style);

    IProbeInfo text(String text);

    IProbeInfo text(String text, ITextStyle style);

    IProbeInfo item(ItemStack stack, IItemStyle style);

    IProbeInfo itemLabel(ItemStack stack, ITextStyle style);

    IProbeInfo entity(String entityName, IEntityStyle style);

    IProbeInfo entity(Entity entity, IEntityStyle style);

    IProbeInfo icon(ResourceLocation texture, int u, int v, int width, int height, IIconStyle style);

    IProbeInfo progress(long current, long max, IProgressStyle style);
}
