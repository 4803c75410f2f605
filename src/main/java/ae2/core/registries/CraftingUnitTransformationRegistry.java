/*
 * Maps each upgraded crafting block to the item that upgraded it, so the block can later be split
 * back into a plain unit and its upgrade. One shared instance holds the map.
 */
package ae2.core.registries;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;

/**
 * Which item turned a plain crafting unit into each upgraded crafting block, so that the upgraded
 * block can be split back into the plain unit and its upgrade.
 */
public final class CraftingUnitTransformationRegistry {
    private static final CraftingUnitTransformationRegistry INSTANCE = new CraftingUnitTransformationRegistry();

    /**
     * Keys are compared by identity, as blocks are single registered objects. Registering the same
     * block again replaces its stack.
     */
    private final Map<Block, ItemStack> upgrades = new Reference2ObjectOpenHashMap<>();

    private CraftingUnitTransformationRegistry() {
    }

    public static CraftingUnitTransformationRegistry getInstance() {
        return INSTANCE;
    }

    /** The block is a crafting unit upgraded with the stack; its count is given back per block. */
    public void registerUpgrade(Block upgradedBlock, ItemStack upgrade) {
        // Stores upgrade.func_77946_l() rather than the caller's stack, so later changes to the
        // argument do not reach the registry.
        this.upgrades.put(upgradedBlock, upgrade.func_77946_l());
    }

    /**
     * The upgrade that one block of this kind gives back, or empty when the block is no upgraded
     * crafting unit. The caller gets the registry's own stack and must copy it to change it.
     */
    public ItemStack getRemovedUpgrade(Block block) {
        // A block with no entry yields the empty stack, never null.
        return this.upgrades.getOrDefault(block, ItemStack.field_190927_a);
    }
}
