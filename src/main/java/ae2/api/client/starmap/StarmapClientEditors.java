/*
 * Maps a panel type id to a factory that builds a fresh editor panel on each create call. Both the
 * registration write and the lookup synchronize on the class, while the factory itself runs
 * outside the lock.
 */
package ae2.api.client.starmap;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only registry for public starmap pattern-editor UI panels.
 */
@SideOnly(Side.CLIENT)
public final class StarmapClientEditors {

    private static final Object2ObjectOpenHashMap<ResourceLocation, Supplier<? extends StarmapEditorPanel>> FACTORIES
            = new Object2ObjectOpenHashMap<>();

    private StarmapClientEditors() {
    }

    public static synchronized void register(ResourceLocation type, Supplier<? extends StarmapEditorPanel> factory) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(factory, "factory");
        // putIfAbsent keeps the first factory, so a duplicate registration throws without
        // replacing it.
        if (FACTORIES.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate starmap editor panel " + type);
        }
    }

    @Nullable
    public static StarmapEditorPanel create(ResourceLocation type) {
        Supplier<? extends StarmapEditorPanel> factory;
        synchronized (StarmapClientEditors.class) {
            factory = FACTORIES.get(type);
        }
        // An unknown type yields null, while a registered factory that returns null throws.
        return factory == null ? null : Objects.requireNonNull(factory.get(), "Starmap editor factory returned null");
    }
}
