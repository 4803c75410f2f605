/*
 * Holds an id and the single item instance behind it, and hands out new stacks of that item on
 * request.
 */
package ae2.core.definitions;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * One item of the mod with its registry id, made once when its definitions class loads.
 */
public class ItemDefinition<T extends Item> {
    private final ResourceLocation id;
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
    }

    public ResourceLocation id() {
        return this.id;
    }

    public T asItem() {
        return this.item;
    }

    public ItemStack stack() {
        return this.stack(1);
    }

    /**
     * Each call builds a new stack, so a caller can change it without touching others; stack()
     * asks for a count of 1.
     */
    public ItemStack stack(int count) {
        return new ItemStack(this.item, count);
    }
}
