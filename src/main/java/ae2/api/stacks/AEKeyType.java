/*
 * Gives each key type an id and a reader for its keys; AEKey.fromTagGeneric picks the reader by
 * the id stored in a generic tag. items() hands out the single item type held by AEItemKey.
 */
package ae2.api.stacks;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of key (items, and whatever add-ons register). Types are singletons compared by
 * identity; the id names the type in generic tags.
 */
public abstract class AEKeyType {
    private final ResourceLocation id;

    protected AEKeyType(ResourceLocation id) {
        this.id = id;
    }

    /** The item key type. */
    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    /**
     * Final, so the id a type was made with is always the one AEKeyTypes registers and generic
     * tags store.
     */
    public final ResourceLocation getId() {
        return this.id;
    }

    /** The type's name as shown in the key type filter. */
    public abstract ITextComponent getDescription();

    /** Reads a key of this type from its {@link AEKey#toTag()} form; null if the tag names nothing. */
    @Nullable
    public abstract AEKey loadKeyFromTag(NBTTagCompound tag);

    @Override
    public String toString() {
        return this.id.toString();
    }
}
