/*
 * Defines the base of every network key and the generic tag form that carries a key of any type.
 * toTagGeneric adds the type id to the subclass's own tag. fromTagGeneric looks that id up in
 * AEKeyTypes and hands the whole tag to that type to read back. formatAmount shortens counts to
 * fit a slot corner using the units table.
 */
package ae2.api.stacks;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable key for something the network counts (an item with its damage and tag). Keys
 * compare by value and their tags are deterministic, so equal keys give equal tags and hash the
 * same everywhere they are used as map keys or references.
 */
public abstract class AEKey {
    /** The tag field that names the key type in the generic form. */
    private static final String TYPE_FIELD = "#c";
    /**
     * Each unit is 1000 times the one before, so E stands for 10^18, which still fits within
     * Long.MAX_VALUE.
     */
    private static final String[] UNITS = {"k", "M", "G", "T", "P", "E"};

    public abstract AEKeyType getType();

    /** The key's own tag, without the type. */
    public abstract NBTTagCompound toTag();

    /**
     * Groups keys that can stand in for each other (an item whatever its damage or tag); which
     * one may really be used is decided by the pattern input.
     */
    public abstract Object getPrimaryKey();

    public abstract ITextComponent getDisplayName();

    /** Adds what the amount of this key drops as when it cannot be stored. */
    public abstract void addDrops(long amount, List<ItemStack> drops, World level, BlockPos pos);

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    /** The key's tag with its type id, readable by {@link #fromTagGeneric}. */
    public final NBTTagCompound toTagGeneric() {
        var tag = toTag();
        // The type field goes into the same compound as the key's own fields, so no key type may
        // write a field of that name.
        tag.func_74778_a(TYPE_FIELD, getType().getId().toString());
        return tag;
    }

    /** Null if the tag is empty, names an unknown type, or names nothing of its type. */
    @Nullable
    public static AEKey fromTagGeneric(NBTTagCompound tag) {
        if (!tag.func_150297_b(TYPE_FIELD, Constants.NBT.TAG_STRING)) {
            return null;
        }
        // An id that no type is registered under gives null instead of an exception.
        var type = AEKeyTypes.get(new ResourceLocation(tag.func_74779_i(TYPE_FIELD)));
        return type == null ? null : type.loadKeyFromTag(tag);
    }

    /**
     * The amount as it fits the format's width: plain when it fits, else scaled to k, M, G... with
     * one decimal where there is room, rounded down so that it never shows more than there is
     * (1234567 in a slot is "1.2M").
     */
    public String formatAmount(long amount, AmountFormat format) {
        if (amount < 0) {
            // Long.MIN_VALUE has no positive counterpart, so it is shown as Long.MAX_VALUE, one
            // less than its true size.
            return "-" + formatAmount(amount == Long.MIN_VALUE ? Long.MAX_VALUE : -amount, format);
        }
        int width = format.width();
        String plain = Long.toString(amount);
        if (plain.length() <= width) {
            return plain;
        }
        // scale grows by 1000 for each unit tried, and each unit is tried first with one decimal,
        // then as a whole number.
        long scale = 1;
        for (String unit : UNITS) {
            scale *= 1000;
            long whole = amount / scale;
            if (whole < 10) {
                // Trace for 1234567 at width 4: with k, "1234k" is too long; with M, whole is 1
                // and tenths is 12 % 10 = 2, giving "1.2M". Plain division rounds down.
                long tenths = amount / (scale / 10) % 10;
                String decimal = whole + "." + tenths + unit;
                if (decimal.length() <= width) {
                    return decimal;
                }
            }
            String rounded = whole + unit;
            if (rounded.length() <= width) {
                return rounded;
            }
        }
        // Reached only when even the whole E form is wider than the format, and it is returned
        // anyway, so the width can be exceeded here.
        return amount / scale + UNITS[UNITS.length - 1];
    }
}
