/*
 * Keeps a registry of starmap encoders keyed by id, in registration order, with the two built-in
 * encoders registered when the class loads. Registration and lookup are synchronized on the class
 * and share the map and a cached read-only list. Registering a new encoder clears that cache, and
 * all() rebuilds it on its next call. open() asks each encoder in that cached order and returns
 * the first non-null form.
 */
package ae2.api.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.starmap.BuiltinStarmapEncoder;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;
import java.util.Objects;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class StarmapEncoders {

    public static final ResourceLocation CRAFTING = new ResourceLocation("ae2", "crafting");
    public static final ResourceLocation PROCESSING = new ResourceLocation("ae2", "processing");

    /**
     * The linked map keeps insertion order, which decides which encoder open() asks first.
     */
    private static final Object2ObjectLinkedOpenHashMap<ResourceLocation, StarmapEncoder> TYPES =
            new Object2ObjectLinkedOpenHashMap<>();

    /**
     * A cached snapshot of the map's values, where null means it is stale and all() must rebuild
     * it.
     */
    private static List<StarmapEncoder> registeredTypes;

    static {
        register(new BuiltinStarmapEncoder(CRAFTING));
        register(new BuiltinStarmapEncoder(PROCESSING));
    }

    private StarmapEncoders() {
    }

    public static synchronized void register(StarmapEncoder encoder) {
        // putIfAbsent keeps the first encoder for an id, so a duplicate throws and leaves the map
        // unchanged, and a null id fails before anything is inserted.
        if (TYPES.putIfAbsent(Objects.requireNonNull(encoder.id()), encoder) != null) {
            throw new IllegalStateException("Duplicate starmap encoder " + encoder.id());
        }
        // Clearing the cache makes the next all() call include the new encoder.
        registeredTypes = null;
    }

    @Nullable
    public static synchronized StarmapEncoder get(ResourceLocation id) {
        return TYPES.get(id);
    }

    public static synchronized List<StarmapEncoder> all() {
        if (registeredTypes == null) {
            registeredTypes = ObjectLists.unmodifiable(new ObjectArrayList<>(TYPES.values()));
        }
        return registeredTypes;
    }

    @Nullable
    public static StarmapPatternForm open(IPatternDetails details) {
        // The loop runs over the snapshot without holding the lock, so an encoder registered
        // meanwhile is not asked. With only the built-ins, CRAFTING is asked before PROCESSING.
        var encoders = all();
        int size = encoders.size();
        for (int i = 0; i < size; i++) {
            StarmapPatternForm form = encoders.get(i).open(details);
            if (form != null) {
                return form;
            }
        }
        return null;
    }
}
