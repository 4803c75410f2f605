// Stand-in for Minecraft 1.12.2's InventoryCrafting (host stand-in, written from the mod's calls): a
// width × height crafting grid that tells its container when it changes.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

public class InventoryCrafting implements IInventory {
    private final NonNullList<ItemStack> stacks;
    private final int width;
    private final int height;
    private final Container eventHandler;

    public InventoryCrafting(Container eventHandler, int width, int height) {
        this.stacks = NonNullList.func_191197_a(width * height, ItemStack.field_190927_a);
        this.eventHandler = eventHandler;
        this.width = width;
        this.height = height;
    }

    /** getWidth */
    public int func_174922_i() {
        return this.width;
    }

    /** getHeight */
    public int func_174923_h() {
        return this.height;
    }

    @Override
    public int func_70302_i_() {
        return this.stacks.size();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < this.stacks.size() ? this.stacks.get(slot) : ItemStack.field_190927_a;
    }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = this.func_70301_a(slot);
        if (stack.func_190926_b() || count <= 0) {
            return ItemStack.field_190927_a;
        }
        ItemStack taken = stack.func_77979_a(count);
        this.eventHandler.func_75130_a(this);
        return taken;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        // Removing a stack also comes through here by the interface default, so it tells the
        // container too, unlike Minecraft, whose removeStackFromSlot clears the slot without that
        // call.
        this.stacks.set(slot, stack);
        this.eventHandler.func_75130_a(this);
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public void func_70296_d() {
    }

    @Override
    public String func_70005_c_() {
        return "container.crafting";
    }

    @Override
    public ITextComponent func_145748_c_() {
        return new TextComponentTranslation(this.func_70005_c_());
    }
}
