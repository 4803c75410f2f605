// Stand-in for Minecraft 1.12.2's ItemStack (host stand-in, written from the mod's calls): an
// item with a count, a damage (metadata) value and an optional tag, with the host's NBT form
// {id, Count, Damage, tag}.
package net.minecraft.item;

import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack field_190927_a = new ItemStack((Item) null);

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    @Nullable
    private NBTTagCompound tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    /** One of the block's item; empty when the block has none. */
    public ItemStack(Block block) {
        this(Item.func_150898_a(block), 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int damage) {
        this.item = item;
        this.count = count;
        this.damage = Math.max(0, damage);
    }

    /** Reads the host's NBT form; an unknown id gives an empty stack. */
    public ItemStack(NBTTagCompound compound) {
        this.item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(compound.func_74779_i("id")));
        this.count = compound.func_74771_c("Count");
        this.damage = Math.max(0, compound.func_74765_d("Damage"));
        if (compound.func_150297_b("tag", 10)) {
            this.tag = compound.func_74775_l("tag").func_74737_b();
        }
    }

    /** isEmpty */
    public boolean func_190926_b() {
        // An air item with a positive count counts as filled here; Minecraft's isEmpty also treats
        // the air item, and a damage above 65535, as empty.
        return this == field_190927_a || this.item == null || this.count <= 0;
    }

    /** getItem: null for the empty stack (the host answers air) */
    public Item func_77973_b() {
        return func_190926_b() ? null : this.item;
    }

    /** getCount: 0 when empty */
    public int func_190916_E() {
        return func_190926_b() ? 0 : this.count;
    }

    /** setCount */
    public void func_190920_e(int count) {
        this.count = count;
    }

    /** grow */
    public void func_190917_f(int amount) {
        func_190920_e(this.count + amount);
    }

    /** shrink */
    public void func_190918_g(int amount) {
        func_190917_f(-amount);
    }

    /** splitStack: takes up to amount off this stack into a new one */
    public ItemStack func_77979_a(int amount) {
        int taken = Math.min(amount, func_190916_E());
        ItemStack split = func_77946_l();
        if (!split.func_190926_b()) {
            split.func_190920_e(taken);
        }
        func_190918_g(taken);
        return split;
    }

    /** getMetadata */
    public int func_77960_j() {
        return this.damage;
    }

    /** setItemDamage */
    public void func_77964_b(int damage) {
        this.damage = Math.max(0, damage);
    }

    /** getMaxStackSize */
    public int func_77976_d() {
        return func_190926_b() ? 64 : this.item.func_77639_j();
    }

    /** getTagCompound: the stack's own tag, or null */
    @Nullable
    public NBTTagCompound func_77978_p() {
        return this.tag;
    }

    /** setTagCompound */
    public void func_77982_d(@Nullable NBTTagCompound tag) {
        this.tag = tag;
    }

    /** copy: the tag is copied too */
    public ItemStack func_77946_l() {
        if (func_190926_b()) {
            return field_190927_a;
        }
        var copy = new ItemStack(this.item, this.count, this.damage);
        if (this.tag != null) {
            copy.tag = this.tag.func_74737_b();
        }
        return copy;
    }

    /** writeToNBT */
    public NBTTagCompound func_77955_b(NBTTagCompound compound) {
        var name = this.item == null ? null : this.item.getRegistryName();
        compound.func_74778_a("id", name == null ? "minecraft:air" : name.toString());
        compound.func_74774_a("Count", (byte) this.count);
        compound.func_74777_a("Damage", (short) this.damage);
        if (this.tag != null) {
            compound.func_74782_a("tag", this.tag.func_74737_b());
        }
        return compound;
    }

    /** getDisplayName: the tag's display name if set, else the item's */
    public String func_82833_r() {
        if (this.tag != null) {
            var display = this.tag.func_74775_l("display");
            if (display.func_150297_b("Name", 8)) {
                return display.func_74779_i("Name");
            }
        }
        return func_190926_b() ? "Air" : this.item.func_77653_i(this);
    }

    /** isItemEqual: same item and damage, count and tag aside */
    public boolean func_77969_a(ItemStack other) {
        return !other.func_190926_b() && this.item == other.item && this.damage == other.damage;
    }

    /** areItemStackTagsEqual */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) {
            return true;
        }
        return !a.func_190926_b() && !b.func_190926_b() && Objects.equals(a.tag, b.tag);
    }

    /** areItemStacksEqual: item, count, damage and tag */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        return func_77970_a(a, b) && (a.func_190926_b() || a.count == b.count && a.func_77969_a(b));
    }

    @Override
    public String toString() {
        // Prints the item's own toString; Minecraft's ItemStack prints the item's translation key
        // there.
        return this.count + "x" + (this.item == null ? "air" : this.item) + "@" + this.damage;
    }
}
