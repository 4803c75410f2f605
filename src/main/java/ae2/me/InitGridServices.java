/*
 * Registers, for each grid service class, a factory that builds one instance per grid, then adds
 * Grid::onWorldEndTick to the world's end-of-tick listeners. The crafting and starmap factories
 * are given the grid; storage and the pattern directory are not.
 */
package ae2.me;

import ae2.api.networking.GridServices;
import ae2.api.networking.crafting.ICraftingService;
import ae2.api.networking.storage.IStorageService;
import ae2.me.service.ActivePatternProviderDirectory;
import ae2.me.service.CraftingService;
import ae2.me.service.StorageService;
import ae2.starmap.StarmapGrid;

import net.minecraft.world.World;

/**
 * The mod's grid services and the end-of-tick call that drives them, set going by the mod's start.
 */
public final class InitGridServices {
    private InitGridServices() {
    }

    public static void init() {
        GridServices.register(ICraftingService.class, CraftingService::new);
        // A new StorageService per grid means every grid starts with empty stock.
        GridServices.register(IStorageService.class, grid -> new StorageService());
        GridServices.register(ActivePatternProviderDirectory.class, grid -> new ActivePatternProviderDirectory());
        GridServices.register(StarmapGrid.class, StarmapGrid::new);
        World.addEndTickListener(Grid::onWorldEndTick);
    }
}
