/*
 * Turns item stacks into value keys for the network and back. of() reads the item, damage and tag
 * out of a stack, and toStack() and toTag() write them back out. The constructor copies and
 * normalizes the tag and works out the hash once, so equals and hashCode stay cheap. Keys made
 * from a stack, from an item or from a tag compare equal when they name the same thing. fromTag
 * reads the form toTag writes, and TYPE links both to the generic tag that AEKeyTypes resolves.
 */
package ae2.api.stacks;

import ae2.core.localization.GuiText;

import java.util.List;
import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * An item with its damage and tag, the count aside. The tag is copied in and out, so a key never
 * changes after it is made.
 */
public final class AEItemKey extends AEKey {
    /**
     * The item key type, which AEKeyTypes registers first; generic tags name it by this id.
     */
    static final AEKeyType TYPE = new AEKeyType(new ResourceLocation("ae2", "i")) {
        @Override
        public ITextComponent getDescription() {
            return GuiText.Items.text();
        }

        @Override
        @Nullable
        public AEKey loadKeyFromTag(NBTTagCompound tag) {
            // A generic tag carries the type field next to id, Damage and tag, and fromTag reads
            // only those three fields, so the extra field does no harm.
            return fromTag(tag);
        }
    };

    private final Item item;
    private final int damage;
    @Nullable
    private final NBTTagCompound tag;
    /**
     * Worked out once in the constructor from the normalized tag, which is possible because the
     * key never changes.
     */
    private final int hash;

    private AEItemKey(Item item, int damage, @Nullable NBTTagCompound tag) {
        this.item = Objects.requireNonNull(item);
        this.damage = damage;
        // An empty tag and no tag are the same item, as the host treats them when stacking.
        this.tag = tag == null || tag.func_82582_d() ? null : tag.func_74737_b();
        // Built from the normalized tag, so a key with an empty tag and one with no tag hash
        // alike, as equals needs.
        this.hash = 31 * (31 * System.identityHashCode(item) + damage) + Objects.hashCode(this.tag);
    }

    /** Null for an empty stack. */
    @Nullable
    public static AEItemKey of(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        // The constructor copies the stack's tag, so later changes to the stack never reach the
        // key.
        return new AEItemKey(stack.func_77973_b(), stack.func_77960_j(), stack.func_77978_p());
    }

    public static AEItemKey of(Item item) {
        return new AEItemKey(item, 0, null);
    }

    /** Reads {@link #toTag()}; null for an empty tag or an item that is not registered. */
    @Nullable
    public static AEItemKey fromTag(NBTTagCompound tag) {
        // A missing id, or an id that is not a string, gives null instead of a key for an unknown
        // item.
        if (!tag.func_150297_b("id", Constants.NBT.TAG_STRING)) {
            return null;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.func_74779_i("id")));
        if (item == null) {
            return null;
        }
        // toTag leaves Damage out when it is 0 and tag out when there is none, so both absences
        // must read back as those values for a written key to come back equal.
        return new AEItemKey(item, tag.func_74762_e("Damage"), tag.func_150297_b("tag", Constants.NBT.TAG_COMPOUND) ? tag.func_74775_l("tag") : null);
    }

    public Item getItem() {
        return this.item;
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        var stack = new ItemStack(this.item, count, this.damage);
        if (this.tag != null) {
            // A copy goes into the stack, so changing the stack never changes the key.
            stack.func_77982_d(this.tag.func_74737_b());
        }
        return stack;
    }

    /** Same item, damage and tag; the count does not matter. */
    public boolean matches(ItemStack stack) {
        // The stack's tag is normalized before comparing, so a stack with an empty tag matches a
        // key made without one; it is not copied, since nothing here keeps it.
        return !stack.func_190926_b() && stack.func_77973_b() == this.item && stack.func_77960_j() == this.damage
                && Objects.equals(normalized(stack.func_77978_p()), this.tag);
    }

    @Nullable
    private static NBTTagCompound normalized(@Nullable NBTTagCompound tag) {
        return tag == null || tag.func_82582_d() ? null : tag;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    /** The same key always writes the same fields: id, then Damage and tag only when set. */
    @Override
    public NBTTagCompound toTag() {
        var result = new NBTTagCompound();
        var name = this.item.getRegistryName();
        result.func_74778_a("id", name == null ? "" : name.toString());
        // Damage 0 and a missing tag are left out, so equal keys always write identical, minimal
        // tags.
        if (this.damage != 0) {
            result.func_74768_a("Damage", this.damage);
        }
        if (this.tag != null) {
            result.func_74782_a("tag", this.tag.func_74737_b());
        }
        return result;
    }

    @Override
    public Object getPrimaryKey() {
        return this.item;
    }

    @Override
    public ITextComponent getDisplayName() {
        // The name comes from a one-item stack, so damage and tag affect it just as they would on
        // that stack.
        return new TextComponentString(toStack().func_82833_r());
    }

    /** Full stacks of the item's stack size, then the rest. */
    @Override
    public void addDrops(long amount, List<ItemStack> drops, World level, BlockPos pos) {
        // At least 1, so the loop always moves forward even if the stack size reads 0. For
        // example, 130 of an item that stacks to 64 drops 64, 64 and 2.
        int max = Math.max(1, toStack().func_77976_d());
        while (amount > 0) {
            // min keeps count at or below max, so the cast to int never truncates.
            int count = (int) Math.min(amount, max);
            drops.add(toStack(count));
            amount -= count;
        }
    }

    @Override
    public boolean equals(Object o) {
        // The cached hash is compared first as a cheap way out before the field checks; tags are
        // compared by value.
        return o == this || o instanceof AEItemKey other && other.hash == this.hash && other.item == this.item
                && other.damage == this.damage && Objects.equals(other.tag, this.tag);
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        var name = this.item.getRegistryName();
        // Name, then @damage when it is not 0, then the tag; damage 3 with no tag ends in "@3".
        return (name == null ? this.item.toString() : name.toString()) + (this.damage != 0 ? "@" + this.damage : "")
                + (this.tag != null ? this.tag.toString() : "");
    }
}
