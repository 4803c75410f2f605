// Stand-in for Minecraft 1.12.2's CreativeTabs (host stand-in, written from the mod's calls): a tab
// of the creative inventory, which lists the blocks and items put in it.
package net.minecraft.creativetab;

import net.minecraft.item.ItemStack;

public abstract class CreativeTabs {
    private final String label;

    public CreativeTabs(String label) {
        this.label = label;
    }

    /** getTabLabel */
    public String func_78013_b() {
        return this.label;
    }

    /** getTabIconItem */
    public abstract ItemStack func_78016_d();
}
