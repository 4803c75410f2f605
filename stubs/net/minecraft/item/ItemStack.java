// Stand-in for Minecraft 1.12.2's ItemStack (host stand-in, written from the mod's calls): an
// item with a count.
package net.minecraft.item;

public final class ItemStack {
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem */
    public Item func_77973_b() {
        return this.item;
    }

    /** getCount */
    public int func_190916_E() {
        return this.count;
    }

    /** copy */
    public ItemStack func_77946_l() {
        return new ItemStack(this.item, this.count);
    }
}
