/*
 * A grid service whose only job is handing out the network's MEStorage.
 */
package ae2.api.networking.storage;

import ae2.api.networking.IGridService;
import ae2.api.storage.MEStorage;

/**
 * The grid's storage service, which gives the network inventory.
 */
public interface IStorageService extends IGridService {
    MEStorage getInventory();
}
