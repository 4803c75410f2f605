// Stand-in for Minecraft 1.12.2's RegistryNamespaced (host stand-in, written from the mod's
// calls): objects kept by name, in the order they were put in.
package net.minecraft.util.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RegistryNamespaced<K, V> implements Iterable<V> {
    protected final Map<K, V> registryObjects = new LinkedHashMap<>();

    /** getObject */
    @Nullable
    public V func_82594_a(@Nullable K name) {
        return this.registryObjects.get(name);
    }

    /** putObject */
    public void func_82595_a(K key, V value) {
        this.registryObjects.put(key, value);
    }

    @Override
    public Iterator<V> iterator() {
        return this.registryObjects.values().iterator();
    }
}
