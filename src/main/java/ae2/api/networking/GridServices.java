/*
 * Keeps a linked map from service type to factory. register fills it, and createServices walks it
 * once per new grid, calling each factory with that grid so services come out in registration
 * order. All methods lock the class, so registration and grid creation never run at the same time.
 */
package ae2.api.networking;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The registry of grid services: every grid builds one instance of each registered service, in
 * registration order, when it is made.
 */
public final class GridServices {
    private static final Object2ObjectLinkedOpenHashMap<Class<?>, Function<IGrid, ?>> FACTORIES = new Object2ObjectLinkedOpenHashMap<>();

    private GridServices() {
    }

    /**
     * Registers a service under the type callers look it up by. The factory gets the grid the
     * service belongs to. A type can be registered once.
     */
    public static synchronized <T> void register(Class<T> type, Function<IGrid, ? extends T> factory) {
        // putIfAbsent keeps the first factory, so a second registration of the same type throws
        // without replacing it.
        if (FACTORIES.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Grid service already registered: " + type.getName());
        }
    }

    /** The registered service types in registration order. */
    public static synchronized List<Class<?>> types() {
        // Returns a copy, so callers cannot change the registry through it, and later
        // registrations do not show up in a list already returned.
        return new ObjectArrayList<>(FACTORIES.keySet());
    }

    /** Builds one instance of every registered service for a new grid, keyed by type. */
    public static synchronized Map<Class<?>, Object> createServices(IGrid grid) {
        // Each grid gets its own map and its own service instances; this class shares nothing
        // between grids.
        var services = new Object2ObjectLinkedOpenHashMap<Class<?>, Object>();
        for (var entry : FACTORIES.entrySet()) {
            services.put(entry.getKey(), entry.getValue().apply(grid));
        }
        return services;
    }
}
