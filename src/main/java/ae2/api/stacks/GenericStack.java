/*
 * Pairs a key with an amount and moves the pair between item stacks and tags. writeTag stores the
 * key's generic tag with the amount added under its own field. readTag undoes this through
 * AEKey.fromTagGeneric.
 */
package ae2.api.stacks;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.jetbrains.annotations.Nullable;

/**
 * An amount of a key. An amount of 0 is allowed (a template, or the hovered entry of a list).
 */
public record GenericStack(AEKey what, long amount) {
    /** The tag field that holds the amount next to the key's generic tag. */
    private static final String AMOUNT_FIELD = "#";

    /** Null for an empty stack. */
    @Nullable
    public static GenericStack fromItemStack(ItemStack stack) {
        var key = AEItemKey.of(stack);
        // The key ignores the count, so the amount is taken from the stack here.
        return key == null ? null : new GenericStack(key, stack.func_190916_E());
    }

    /** No stack gives an empty tag, so that empty slots keep their place in a list. */
    public static NBTTagCompound writeTag(@Nullable GenericStack stack) {
        if (stack == null || stack.what == null) {
            return new NBTTagCompound();
        }
        var tag = stack.what.toTagGeneric();
        // The amount shares a compound with the key's fields and its type field, so no key may use
        // this field name.
        tag.func_74772_a(AMOUNT_FIELD, stack.amount);
        return tag;
    }

    /** Null for an empty tag, or for a key that cannot be read. */
    @Nullable
    public static GenericStack readTag(NBTTagCompound tag) {
        if (tag.func_82582_d()) {
            return null;
        }
        var key = AEKey.fromTagGeneric(tag);
        // A key that cannot be read discards the whole stack, amount included.
        return key == null ? null : new GenericStack(key, tag.func_74763_f(AMOUNT_FIELD));
    }

    /**
     * The stack as an item stack, for slots and filters that hold items. The count is at least 1,
     * because an item stack of 0 is empty and would lose the key.
     */
    public static ItemStack wrapInItemStack(GenericStack stack) {
        if (stack.what instanceof AEItemKey item) {
            // Clamping keeps amounts above Integer.MAX_VALUE from wrapping, and turns 0 or any
            // negative amount into 1.
            return item.toStack(Math.clamp(stack.amount, 1, Integer.MAX_VALUE));
        }
        // Keys of any other type have no item form and give the empty stack.
        return ItemStack.field_190927_a;
    }
}
