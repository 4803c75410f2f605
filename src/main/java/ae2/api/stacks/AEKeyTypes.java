/*
 * Holds the registry that AEKey.fromTagGeneric and KeyTypeSelection look types up in. All access
 * is synchronized on the class. The static set-up puts the item type in before any other
 * registration can run.
 */
package ae2.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Collection;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The registered key types by id, items first. Add-ons register theirs during start-up; a second
 * type under one id is refused.
 */
public final class AEKeyTypes {
    /**
     * Linked, so getAll lists types in registration order.
     */
    private static final Object2ObjectLinkedOpenHashMap<ResourceLocation, AEKeyType> TYPES = new Object2ObjectLinkedOpenHashMap<>();

    static {
        register(AEKeyType.items());
    }

    private AEKeyTypes() {
    }

    public static synchronized void register(AEKeyType type) {
        // putIfAbsent leaves the first type in place, so a duplicate id throws without replacing
        // it.
        if (TYPES.putIfAbsent(type.getId(), type) != null) {
            throw new IllegalStateException("Key type " + type.getId() + " is already registered");
        }
    }

    @Nullable
    public static synchronized AEKeyType get(ResourceLocation id) {
        return TYPES.get(id);
    }

    public static synchronized Collection<AEKeyType> getAll() {
        // A snapshot copy, so callers can iterate over it while other threads register.
        return ObjectLists.unmodifiable(new ObjectArrayList<>(TYPES.values()));
    }
}
