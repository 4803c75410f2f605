package ae2.core.definitions;

import ae2.block.AEBaseBlockItem;
import ae2.block.AEBaseTileBlock;
import ae2.block.crafting.PatternStarmapDispatcherBlock;
import ae2.core.AppEng;
import ae2.debug.RecipeTestBlock;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Function;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * The mod's blocks, each with its item and tile. Each constant is made when this class loads;
 * register() hands them to the registries during the mod's start.
 */
public final class AEBlocks {
    private static final List<BlockDefinition<?>> BLOCKS = new ObjectArrayList<>();

    public static final BlockDefinition<PatternStarmapDispatcherBlock> PATTERN_STARMAP_DISPATCHER = block(
            "pattern_starmap_dispatcher", new PatternStarmapDispatcherBlock());
    public static final BlockDefinition<RecipeTestBlock> RECIPE_TEST = block("recipe_test", new RecipeTestBlock());

    private AEBlocks() {
    }

    private static <T extends Block> BlockDefinition<T> block(String name, T block) {
        return block(name, block, AEBaseBlockItem::new);
    }

    /** A block with its own item class, made from the block. */
    static <T extends Block> BlockDefinition<T> block(String name, T block, Function<T, ? extends Item> item) {
        var tileClass = block instanceof AEBaseTileBlock<?> tileBlock ? tileBlock.getTileEntityClass() : null;
        var definition = new BlockDefinition<>(AppEng.makeId(name), block, item.apply(block), tileClass);
        BLOCKS.add(definition);
        return definition;
    }

    public static List<BlockDefinition<?>> getBlocks() {
        return BLOCKS;
    }

    /** Registers every block, its item and its tile under the block's id. */
    public static void register() {
        for (var definition : BLOCKS) {
            var block = definition.block();
            block.setRegistryName(definition.id());
            block.func_149663_c(AppEng.MOD_ID + "." + definition.id().func_110623_a());
            ForgeRegistries.BLOCKS.register(block);
            var item = definition.asItem();
            item.setRegistryName(definition.id());
            ForgeRegistries.ITEMS.register(item);
            if (definition.tileClass() != null) {
                GameRegistry.registerTileEntity(definition.tileClass(), definition.id());
            }
        }
    }
}
