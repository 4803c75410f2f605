/*
 * Declares each block once as a BlockDefinition, building its item from the block through a
 * factory as the class loads, and collects the definitions in declaration order. register() walks
 * that list and registers each block under its id, then its item when it has one, then its tile
 * class when the block is a tile block. The mod's start reads the crafting accelerator and storage
 * definitions to pair them with their upgrade items.
 */
package ae2.core.definitions;

import ae2.block.AEBaseBlockItem;
import ae2.block.crafting.CraftingBlockItem;
import ae2.block.crafting.CraftingUnitBlock;
import ae2.block.crafting.MolecularAssemblerBlock;
import ae2.block.crafting.PatternProviderBlock;
import ae2.block.crafting.PatternStarmapDispatcherBlock;
import ae2.block.crafting.RequesterBlock;
import ae2.block.spatial.SpatialAnchorBlock;
import ae2.block.spatial.SpatialIOPortBlock;
import ae2.block.storage.IOPortBlock;
import ae2.core.AppEng;
import ae2.debug.RecipeTestBlock;
import ae2.decorative.slab.AEDecorativeDoubleSlabBlock;
import ae2.decorative.slab.AEDecorativeHalfSlabBlock;
import ae2.decorative.solid.QuartzLampBlock;
import ae2.decorative.wall.AEDecorativeWallBlock;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Function;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.item.Item;
import net.minecraft.item.ItemSlab;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * The mod's blocks, each with its item and tile. Each constant is made when this class loads;
 * register() hands them to the registries during the mod's start.
 */
public final class AEBlocks {
    /**
     * Must stay declared before every definition: static fields initialise in order, and block()
     * adds to this list, so a definition above it would meet a null list.
     */
    private static final List<BlockDefinition<?>> BLOCKS = new ObjectArrayList<>();

    public static final BlockDefinition<PatternStarmapDispatcherBlock> PATTERN_STARMAP_DISPATCHER = block(
            "pattern_starmap_dispatcher", new PatternStarmapDispatcherBlock());
    public static final BlockDefinition<RecipeTestBlock> RECIPE_TEST = block("recipe_test", new RecipeTestBlock());

    public static final BlockDefinition<MolecularAssemblerBlock> MOLECULAR_ASSEMBLER = block("molecular_assembler",
            new MolecularAssemblerBlock());
    public static final BlockDefinition<PatternProviderBlock> PATTERN_PROVIDER = block("pattern_provider",
            new PatternProviderBlock());
    public static final BlockDefinition<RequesterBlock> REQUESTER = block("requester", new RequesterBlock());
    public static final BlockDefinition<SpatialAnchorBlock> SPATIAL_ANCHOR = block("spatial_anchor",
            new SpatialAnchorBlock());
    public static final BlockDefinition<SpatialIOPortBlock> SPATIAL_IO_PORT = block("spatial_io_port",
            new SpatialIOPortBlock());
    public static final BlockDefinition<IOPortBlock> IO_PORT = block("io_port", new IOPortBlock());

    // The blocks of a crafting CPU; the upgrade each upgraded one gives back is registered at the
    // mod's start.
    public static final BlockDefinition<CraftingUnitBlock> CRAFTING_UNIT = block("crafting_unit",
            new CraftingUnitBlock(), CraftingBlockItem::new);
    public static final BlockDefinition<CraftingUnitBlock> CRAFTING_ACCELERATOR = block("crafting_accelerator",
            new CraftingUnitBlock(), CraftingBlockItem::new);
    public static final BlockDefinition<CraftingUnitBlock> CRAFTING_STORAGE_1K = block("crafting_storage_1k",
            new CraftingUnitBlock(), CraftingBlockItem::new);

    public static final BlockDefinition<QuartzLampBlock> QUARTZ_LAMP = block("quartz_lamp", new QuartzLampBlock());

    // Sky stone, and the slabs and wall made of it. The half slab's item places both slab blocks;
    // the double slab has no item of its own, as it drops two half slabs.
    public static final BlockDefinition<Block> SKY_STONE_BLOCK = block("sky_stone_block",
            new Block(Material.field_151576_e, MapColor.field_151665_m).func_149711_c(50.0F).func_149752_b(150.0F));
    /**
     * Kept in its own field because the double slab's constructor and the slab item both need it,
     * so it must exist before SKY_STONE_FULL_SLAB is built.
     */
    private static final AEDecorativeHalfSlabBlock SKY_STONE_HALF_SLAB = new AEDecorativeHalfSlabBlock(
            Material.field_151576_e, MapColor.field_151665_m, 50.0F, 150.0F);
    private static final AEDecorativeDoubleSlabBlock SKY_STONE_FULL_SLAB = new AEDecorativeDoubleSlabBlock(
            Material.field_151576_e, MapColor.field_151665_m, SKY_STONE_HALF_SLAB, 50.0F, 150.0F);
    /**
     * The factory receives the half slab and gives ItemSlab the half slab twice plus the double
     * slab, which is why the double slab field is built first.
     */
    public static final BlockDefinition<AEDecorativeHalfSlabBlock> SKY_STONE_SLAB = block("sky_stone_slab",
            SKY_STONE_HALF_SLAB, slab -> new ItemSlab(slab, slab, SKY_STONE_FULL_SLAB));
    /**
     * The factory returns null, so register() skips the item step for this block and no item is
     * registered under sky_stone_double_slab.
     */
    public static final BlockDefinition<AEDecorativeDoubleSlabBlock> SKY_STONE_DOUBLE_SLAB = block(
            "sky_stone_double_slab", SKY_STONE_FULL_SLAB, slab -> null);
    /**
     * Reads SKY_STONE_BLOCK's block, so the wall must stay declared after it.
     */
    public static final BlockDefinition<AEDecorativeWallBlock> SKY_STONE_WALL = block("sky_stone_wall",
            new AEDecorativeWallBlock(SKY_STONE_BLOCK.block(), 50.0F, 150.0F));

    private AEBlocks() {
    }

    /**
     * Plain blocks get an AEBaseBlockItem made from the block.
     */
    private static <T extends Block> BlockDefinition<T> block(String name, T block) {
        return block(name, block, AEBaseBlockItem::new);
    }

    /** A block with its own item class, made from the block; a null item means the block has none. */
    private static <T extends Block> BlockDefinition<T> block(String name, T block, Function<T, ? extends Item> item) {
        // The item factory runs here, while the class initialises, so every item exists before
        // register() is called.
        var definition = new BlockDefinition<>(AppEng.makeId(name), block, item.apply(block));
        BLOCKS.add(definition);
        return definition;
    }

    /**
     * Returns the list itself, not a copy, in declaration order.
     */
    public static List<BlockDefinition<?>> getBlocks() {
        return BLOCKS;
    }

    /** Registers every block, its item and its tile under the block's id. */
    public static void register() {
        // Registration follows declaration order, and the mod's start runs this after
        // AEItems.register(), so these block items reach the item registry after the plain items.
        for (var definition : BLOCKS) {
            var block = definition.block();
            block.setRegistryName(definition.id());
            block.func_149663_c(AppEng.MOD_ID + "." + definition.id().func_110623_a());
            ForgeRegistries.BLOCKS.register(block);
            var item = definition.asItem();
            if (item != null) {
                item.setRegistryName(definition.id());
                ForgeRegistries.ITEMS.register(item);
            }
            // Only AEBaseTileBlock blocks report a tile class; it is registered under the same id
            // as the block.
            if (definition.tileClass() != null) {
                GameRegistry.registerTileEntity(definition.tileClass(), definition.id());
            }
        }
    }
}
