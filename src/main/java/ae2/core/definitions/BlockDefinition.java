package ae2.core.definitions;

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
    @Nullable
    private final Class<? extends TileEntity> tileClass;

    public BlockDefinition(ResourceLocation id, T block, Item item, @Nullable Class<? extends TileEntity> tileClass) {
        super(id, item);
        this.block = block;
        this.tileClass = tileClass;
    }

    public T block() {
        return this.block;
    }

    @Nullable
    public Class<? extends TileEntity> tileClass() {
        return this.tileClass;
    }
}
