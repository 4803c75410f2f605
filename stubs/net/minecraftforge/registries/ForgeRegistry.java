// Stand-in for Forge 1.12.2's ForgeRegistry (host stand-in, written from the mod's calls): a plain
// registry that refuses an entry without a name and a second entry under one name.
package net.minecraftforge.registries;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ForgeRegistry<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
    private final Object2ObjectLinkedOpenHashMap<ResourceLocation, V> entries = new Object2ObjectLinkedOpenHashMap<>();

    @Override
    public synchronized void register(V value) {
        ResourceLocation name = value.getRegistryName();
        if (name == null) {
            throw new NullPointerException("Can't use a null-name for the registry, object " + value);
        }
        if (this.entries.containsKey(name)) {
            throw new IllegalArgumentException("The name " + name + " has been registered twice");
        }
        this.entries.put(name, value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return this.entries.containsKey(key);
    }

    @Override
    @Nullable
    public synchronized V getValue(ResourceLocation key) {
        // An unknown key gives null in this stub, unlike Forge, whose block and item registries
        // give their default entry, air, for it.
        return this.entries.get(key);
    }

    @Override
    @Nullable
    public ResourceLocation getKey(V value) {
        ResourceLocation name = value.getRegistryName();
        return name != null && getValue(name) == value ? name : null;
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(this.entries.keySet());
    }

    @Override
    public Iterator<V> iterator() {
        return Collections.unmodifiableCollection(this.entries.values()).iterator();
    }
}
