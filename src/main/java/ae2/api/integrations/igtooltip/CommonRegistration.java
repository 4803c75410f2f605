package ae2.api.integrations.igtooltip;

import ae2.api.integrations.igtooltip.providers.ServerDataProvider;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

/**
 * Only addBlockEntityData must be implemented, and it takes no priority. The block and entity data
 * registrations are no-ops by default.
 */
public interface CommonRegistration {

    /**
     * Register Server data provider and syncher for a block with default priority.
     */
    default void addBlockData(ResourceLocation tooltipId, Class<? extends Block> block,
            ServerDataProvider<BlockTooltipTarget> provider) {
        // Short overloads register with priority 1000.
        addBlockData(tooltipId, block, provider, 1000);
    }

    /**
     * Register Server data provider and syncher for a block.
     */
    default void addBlockData(ResourceLocation tooltipId, Class<? extends Block> block,
            ServerDataProvider<BlockTooltipTarget> provider, int priority) {}

    /**
     * Register Server data provider and syncher for an entity with default priority.
     */
    default <T extends Entity> void addEntityData(ResourceLocation tooltipId, Class<T> entity,
            ServerDataProvider<? super T> provider) {
        addEntityData(tooltipId, entity, provider, 1000);
    }

    /**
     * Register Server data provider and syncher for an entity.
     */
    default <T extends Entity> void addEntityData(ResourceLocation tooltipId, Class<T> entity,
            ServerDataProvider<? super T> provider, int priority) {}

    /**
     * Register Server data provider and syncher for a tile entity. The block type check will rule out any instance of
     * block entity subclass <br>
     * For example, <code>addBlockEntityData(id, ChestBlockEntity.class, myProvider)</code> will provide myProvider for
     * every ChestBlockEntity instance <br>
     * <code>addBlockEntityData(id, BlockEntity.class, myProvider)</code> will do the same <br>
     */
    <T extends TileEntity> void addBlockEntityData(ResourceLocation tooltipId, Class<T> blockEntity,
            ServerDataProvider<? super T> provider);
}
