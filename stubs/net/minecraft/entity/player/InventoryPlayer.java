// Stand-in for Minecraft 1.12.2's InventoryPlayer (host stand-in, written from the mod's calls): the
// player's 36 main slots (0-8 the hotbar), 4 armour slots and off hand, and the cursor stack
// held while a screen is open.
package net.minecraft.entity.player;

import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * Tops up matching stacks in main-slot order and never the off hand or the selected slot first,
 * unlike Minecraft, which tries the selected hotbar slot and then the off hand before the main
 * rows.
 */
public class InventoryPlayer implements IInventory {
    /** mainInventory */
    public final NonNullList<ItemStack> field_70462_a = NonNullList.func_191197_a(36, ItemStack.field_190927_a);
    /** armorInventory */
    public final NonNullList<ItemStack> field_70460_b = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    /** offHandInventory */
    public final NonNullList<ItemStack> field_184439_c = NonNullList.func_191197_a(1, ItemStack.field_190927_a);
    /** currentItem: the selected hotbar slot */
    public int field_70461_c;
    /** player */
    public final EntityPlayer field_70458_d;

    private final List<NonNullList<ItemStack>> lists = List.of(this.field_70462_a, this.field_70460_b,
            this.field_184439_c);
    private ItemStack cursor = ItemStack.field_190927_a;

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
    }

    /** getCurrentItem */
    public ItemStack func_70448_g() {
        // The selected index is read from the main list with no check that it lies in the hotbar,
        // unlike Minecraft, whose getCurrentItem gives an empty stack when it is outside 0-8.
        return this.field_70462_a.get(this.field_70461_c);
    }

    /** getItemStack: the cursor stack */
    public ItemStack func_70445_o() {
        return this.cursor;
    }

    /** setItemStack: the cursor stack */
    public void func_70437_b(ItemStack stack) {
        this.cursor = stack;
    }

    /**
     * addItemStackToInventory: adds the stack onto matching stacks, then into empty main slots.
     * The stack keeps what did not fit; true when all of it went in.
     */
    public boolean func_70441_a(ItemStack stack) {
        if (stack.func_190926_b()) {
            return false;
        }
        for (int pass = 0; pass < 2 && !stack.func_190926_b(); ++pass) {
            for (int i = 0; i < this.field_70462_a.size() && !stack.func_190926_b(); ++i) {
                ItemStack inSlot = this.field_70462_a.get(i);
                if (pass == 0 && !inSlot.func_190926_b() && inSlot.func_77969_a(stack)
                        && ItemStack.func_77970_a(inSlot, stack)) {
                    int amount = Math.min(stack.func_190916_E(),
                            Math.min(inSlot.func_77976_d(), this.func_70297_j_()) - inSlot.func_190916_E());
                    if (amount > 0) {
                        inSlot.func_190917_f(amount);
                        stack.func_190918_g(amount);
                    }
                } else if (pass == 1 && inSlot.func_190926_b()) {
                    this.field_70462_a.set(i, stack.func_77979_a(Math.min(stack.func_190916_E(), stack.func_77976_d())));
                }
            }
        }
        return stack.func_190926_b();
    }

    private NonNullList<ItemStack> listOf(int slot) {
        for (NonNullList<ItemStack> list : this.lists) {
            if (slot < list.size()) {
                return list;
            }
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : this.lists) {
            if (slot < list.size()) {
                return slot;
            }
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public int func_70302_i_() {
        return this.field_70462_a.size() + this.field_70460_b.size() + this.field_184439_c.size();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        NonNullList<ItemStack> list = this.listOf(slot);
        return list == null ? ItemStack.field_190927_a : list.get(this.indexIn(slot));
    }

    @Override
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = this.func_70301_a(slot);
        return stack.func_190926_b() || count <= 0 ? ItemStack.field_190927_a : stack.func_77979_a(count);
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = this.listOf(slot);
        if (list != null) {
            list.set(this.indexIn(slot), stack);
        }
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
        return "container.inventory";
    }

    @Override
    public ITextComponent func_145748_c_() {
        return new TextComponentTranslation(this.func_70005_c_());
    }
}
