// Stand-in for Forge 1.12.2's IForgeRegistry (host stand-in, written from the mod's calls): the
// entries of one kind by registry name, in registration order.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> extends Iterable<V> {
    void register(V value);

    boolean containsKey(ResourceLocation key);

    @Nullable
    V getValue(ResourceLocation key);

    @Nullable
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();
}
