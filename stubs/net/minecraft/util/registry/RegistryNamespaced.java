// Stand-in for Minecraft 1.12.2's RegistryNamespaced (host stand-in, written from the mod's
// calls): objects kept by name. The host's only one is CraftingManager's view of the recipe
// registry, which answers from ForgeRegistries, so the stand-in keeps no objects of its own.
package net.minecraft.util.registry;

import org.jetbrains.annotations.Nullable;

public abstract class RegistryNamespaced<K, V> implements Iterable<V> {
    /** getObject */
    @Nullable
    public abstract V func_82594_a(@Nullable K name);
}
