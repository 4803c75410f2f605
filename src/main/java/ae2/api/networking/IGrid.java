/*
 * A grid hands out services by type. The two defaults are shortcuts that look up the crafting and
 * storage services by their interface class.
 */
package ae2.api.networking;

import ae2.api.networking.crafting.ICraftingService;
import ae2.api.networking.storage.IStorageService;

/**
 * A network of connected grid nodes and the services it holds.
 */
public interface IGrid {
    /** The grid's service of the given registered type. */
    <T> T getService(Class<T> serviceClass);

    default ICraftingService getCraftingService() {
        return this.getService(ICraftingService.class);
    }

    default IStorageService getStorageService() {
        return this.getService(IStorageService.class);
    }
}
