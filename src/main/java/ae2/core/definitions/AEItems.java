/*
 * Declares each item once with its ae2 id and collects the definitions in declaration order.
 * register() names and registers them all in that order, and the mod's start calls it before the
 * blocks are registered.
 */
package ae2.core.definitions;

import ae2.core.AppEng;
import ae2.crafting.pattern.AECraftingPattern;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.crafting.pattern.EncodedPatternItem;
import ae2.items.storage.BasicStorageCellItem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.item.Item;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * The mod's items. Each constant is made when this class loads; register() hands them all to the
 * item registry during the mod's start.
 */
public final class AEItems {
    /**
     * Declared before the item constants because item() adds to it while the class initialises;
     * moved below them, it would still be null.
     */
    private static final List<ItemDefinition<?>> ITEMS = new ObjectArrayList<>();

    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern", new Item());
    // The upgrades that turn a plain crafting unit into an accelerator or a storage block.
    public static final ItemDefinition<Item> ENGINEERING_PROCESSOR = item("engineering_processor", new Item());
    public static final ItemDefinition<Item> CELL_COMPONENT_1K = item("cell_component_1k", new Item());
    /**
     * The crafting pattern's factory is the constructor itself, taking both the definition and the
     * world.
     */
    public static final ItemDefinition<EncodedPatternItem> CRAFTING_PATTERN = item("crafting_pattern",
            new EncodedPatternItem(AECraftingPattern::new));
    /**
     * The processing pattern's factory ignores the world argument and builds the pattern from the
     * definition alone.
     */
    public static final ItemDefinition<EncodedPatternItem> PROCESSING_PATTERN = item("processing_pattern",
            new EncodedPatternItem((definition, world) -> new AEProcessingPattern(definition)));
    public static final ItemDefinition<BasicStorageCellItem> STORAGE_CELL = item("storage_cell",
            new BasicStorageCellItem());

    private AEItems() {
    }

    /**
     * Wraps the item with id ae2:name, so storage_cell becomes ae2:storage_cell, and records it
     * for register().
     */
    private static <T extends Item> ItemDefinition<T> item(String name, T item) {
        var definition = new ItemDefinition<>(AppEng.makeId(name), item);
        ITEMS.add(definition);
        return definition;
    }

    /** Registers every item under its id, with its translation key ae2.&lt;name&gt;. */
    public static void register() {
        for (var definition : ITEMS) {
            var item = definition.asItem();
            item.setRegistryName(definition.id());
            item.func_77655_b(AppEng.MOD_ID + "." + definition.id().func_110623_a());
            ForgeRegistries.ITEMS.register(item);
        }
    }
}
