// Stand-in for Minecraft 1.12.2's ITooltipFlag (host stand-in): whether a tooltip is built in its
// normal or advanced form, handed to Item.addInformation.
package net.minecraft.client.util;

public interface ITooltipFlag {
    /**
     * Only NORMAL in this stub; Minecraft also has ADVANCED.
     */
    enum TooltipFlags implements ITooltipFlag {
        NORMAL
    }
}
