package ae2.api.integrations.igtooltip;

import ae2.api.integrations.igtooltip.providers.BodyProvider;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

/**
 * Only the tile-entity overload must be implemented. The block and entity registrations are no-ops
 * by default, so an implementation that does not override them silently drops those providers.
 */
public interface ClientRegistration {

    /**
     * Register Body tooltip provider for a block with default priority.
     */
    default void addBlockBody(Class<? extends Block> block, ResourceLocation tooltipId,
            BodyProvider<BlockTooltipTarget> provider) {
        // 1000 is the priority used by every short overload. Pass an explicit value to rank a
        // provider against the defaults.
        addBlockBody(block, tooltipId, provider, 1000);
    }

    /**
     * Register Body tooltip provider for a block.
     */
    default void addBlockBody(Class<? extends Block> block, ResourceLocation tooltipId,
            BodyProvider<BlockTooltipTarget> provider, int priority) {}

    /**
     * Register Body tooltip provider for an entity with default priority.
     */
    default <T extends Entity> void addEntityBody(Class<T> entity, ResourceLocation tooltipId,
            BodyProvider<? super T> provider) {
        addEntityBody(entity, tooltipId, provider, 1000);
    }

    /**
     * Register Body tooltip provider for an entity.
     */
    default <T extends Entity> void addEntityBody(Class<T> entity, ResourceLocation tooltipId,
            BodyProvider<? super T> provider, int priority) {}

    /**
     * Register Body tooltip provider for a tile entity with a fixed block, with default priority.
     */
    default <T extends TileEntity> void addBlockEntityBody(Class<T> blockEntity,
            Class<? extends Block> block,
            ResourceLocation tooltipId,
            BodyProvider<? super T> provider) {
        // Same default priority of 1000 as the block and entity overloads.
        addBlockEntityBody(blockEntity, block, tooltipId, provider, 1000);
    }

    /**
     * Register Body tooltip provider for a tile entity with a fixed block. The block type check will rule out any
     * instance of block entity subclass <br>
     * For example, <code>addBlockEntityBody(ChestBlockEntity.class, ChestBlock.class, myProvider)</code> will provide
     * myProvider for every ChestBlockEntity instance <br>
     * <code>addBlockEntityBody(BlockEntity.class, ChestBlock.class, myProvider)</code> will do the same <br>
     * <code>addBlockEntityBody(ChestBlockEntity.class, AbstractSkullBlock.class, myProvider)</code> will never work
     */
    <T extends TileEntity> void addBlockEntityBody(Class<T> blockEntity, Class<? extends Block> block,
            ResourceLocation tooltipId, BodyProvider<? super T> provider, int priority);
}
