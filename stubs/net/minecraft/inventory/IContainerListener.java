// Stand-in for Minecraft 1.12.2's IContainerListener (host stand-in, written from the mod's calls):
// who hears of a container's slot changes (the server player, who sends them to its client).
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/**
 * Lacks Minecraft's sendAllContents and sendAllWindowProperties.
 */
public interface IContainerListener {
    /** sendSlotContents */
    void func_71111_a(Container container, int slotIndex, ItemStack stack);

    /** sendWindowProperty: one of the container's numbered values changed */
    void func_71112_a(Container container, int varToUpdate, int newValue);
}
