/*
 * Pairs a block with the item built for it, reusing ItemDefinition for the id and item, so a
 * block's item is reached through asItem() and may be null.
 */
package ae2.core.definitions;

import ae2.block.AEBaseTileBlock;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One block of the mod with its item and, if it has one, its tile class, under one id.
 */
public class BlockDefinition<T extends Block> extends ItemDefinition<Item> {
    private final T block;

    public BlockDefinition(ResourceLocation id, T block, Item item) {
        super(id, item);
        this.block = block;
    }

    public T block() {
        return this.block;
    }

    @Nullable
    public Class<? extends TileEntity> tileClass() {
        // Null for any block that is not an AEBaseTileBlock, which is how register() knows to skip
        // tile registration.
        return this.block instanceof AEBaseTileBlock<?> tileBlock ? tileBlock.getTileEntityClass() : null;
    }
}
