// Stand-in for Forge 1.12.2's GameRegistry (host stand-in, written from the mod's calls): the
// registration of tile classes under their save ids.
package net.minecraftforge.fml.common.registry;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

public final class GameRegistry {
    private GameRegistry() {
    }

    /** Registers a tile class under the id its saved data carries. */
    public static void registerTileEntity(Class<? extends TileEntity> tileClass, ResourceLocation key) {
        TileEntity.func_190560_a(key.toString(), tileClass);
    }
}
