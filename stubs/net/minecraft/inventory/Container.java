// Stand-in for Minecraft 1.12.2's Container (host stand-in, written from the mod's calls): the
// server's side of an open screen: slots over inventories, the host's slot-click rules with the
// player's cursor stack, and the sync of changed slots to the listeners.
package net.minecraft.inventory;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public abstract class Container {
    /** inventoryItemStacks: the slot contents last sent to the listeners */
    public final NonNullList<ItemStack> field_75153_a = NonNullList.func_191196_a();
    /** inventorySlots */
    public final List<Slot> field_75151_b = new ObjectArrayList<>();
    /** windowId */
    public int field_75152_c;
    /** listeners */
    protected final List<IContainerListener> field_75149_d = new ObjectArrayList<>();

    // A drag over several slots (quick craft): its mode and the slots it crossed, or -1 between drags.
    private int dragMode = -1;
    private final Set<Slot> dragSlots = new ObjectLinkedOpenHashSet<>();

    /** addSlotToContainer */
    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = this.field_75151_b.size();
        this.field_75151_b.add(slot);
        this.field_75153_a.add(ItemStack.field_190927_a);
        return slot;
    }

    /** addListener: the listener gets every slot, then the changes */
    public void func_75132_a(IContainerListener listener) {
        // A listener that is already present is ignored here, unlike Minecraft, which throws
        // IllegalArgumentException; a new one also gets each slot through its own call rather than
        // one call with the whole list.
        if (!this.field_75149_d.contains(listener)) {
            this.field_75149_d.add(listener);
            for (int i = 0; i < this.field_75151_b.size(); ++i) {
                listener.func_71111_a(this, i, this.field_75151_b.get(i).func_75211_c());
            }
            this.func_75142_b();
        }
    }

    /** detectAndSendChanges: sends each slot whose stack changed since the last call */
    public void func_75142_b() {
        for (int i = 0; i < this.field_75151_b.size(); ++i) {
            ItemStack current = this.field_75151_b.get(i).func_75211_c();
            if (!ItemStack.func_77989_b(this.field_75153_a.get(i), current)) {
                ItemStack copy = current.func_77946_l();
                this.field_75153_a.set(i, copy);
                for (IContainerListener listener : this.field_75149_d) {
                    listener.func_71111_a(this, i, copy);
                }
            }
        }
    }

    /** updateProgressBar: the client hears a numbered value of the server's container */
    public void func_75137_b(int id, int data) {
    }

    /** getSlot */
    public Slot func_75139_a(int slotId) {
        return this.field_75151_b.get(slotId);
    }

    /** transferStackInSlot: shift-click; a container without a rule moves nothing */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Always empty in this stub, unlike Minecraft, whose base method gives back the slot's
        // current stack without moving anything.
        return ItemStack.field_190927_a;
    }

    /** canInteractWith */
    public abstract boolean func_75145_c(EntityPlayer player);

    /** onContainerClosed: the cursor stack goes back to the world at the player */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (!inventory.func_70445_o().func_190926_b()) {
            player.func_71019_a(inventory.func_70445_o(), false);
            inventory.func_70437_b(ItemStack.field_190927_a);
        }
    }

    /** onCraftMatrixChanged */
    public void func_75130_a(IInventory inventory) {
        this.func_75142_b();
    }

    /** putStackInSlot */
    public void func_75141_a(int slotId, ItemStack stack) {
        this.func_75139_a(slotId).func_75215_d(stack);
    }

    /**
     * slotClick: the host's rules for a click on a slot (or outside the screen, slot -999) with the
     * player's cursor stack. Button 0 is left, 1 right; for SWAP it is the hotbar slot.
     */
    public ItemStack func_184996_a(int slotId, int button, ClickType type, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        ItemStack cursor = inventory.func_70445_o();
        // Every click is acted on even while a drag is under way, unlike Minecraft, where a click
        // other than a drag step made mid-drag only ends the drag.
        switch (type) {
            case PICKUP -> {
                if (slotId == -999) {
                    if (!cursor.func_190926_b()) {
                        player.func_71019_a(button == 0 ? cursor : cursor.func_77979_a(1), true);
                        if (button == 0 || cursor.func_190926_b()) {
                            inventory.func_70437_b(ItemStack.field_190927_a);
                        }
                    }
                    return ItemStack.field_190927_a;
                }
                if (slotId < 0) {
                    return ItemStack.field_190927_a;
                }
                Slot slot = this.func_75139_a(slotId);
                ItemStack inSlot = slot.func_75211_c();
                if (inSlot.func_190926_b()) {
                    if (!cursor.func_190926_b() && slot.func_75214_a(cursor)) {
                        int amount = Math.min(button == 0 ? cursor.func_190916_E() : 1, slot.func_178170_b(cursor));
                        slot.func_75215_d(cursor.func_77979_a(amount));
                    }
                } else if (slot.func_82869_a(player)) {
                    if (cursor.func_190926_b()) {
                        int amount = button == 0 ? inSlot.func_190916_E() : (inSlot.func_190916_E() + 1) / 2;
                        ItemStack taken = slot.func_75209_a(amount);
                        inventory.func_70437_b(taken);
                        slot.func_190901_a(player, taken);
                    } else if (slot.func_75214_a(cursor)) {
                        if (stackable(inSlot, cursor)) {
                            int room = slot.func_178170_b(cursor) - inSlot.func_190916_E();
                            int amount = Math.min(Math.min(button == 0 ? cursor.func_190916_E() : 1, room),
                                    cursor.func_190916_E());
                            if (amount > 0) {
                                cursor.func_190918_g(amount);
                                inSlot.func_190917_f(amount);
                            }
                        } else if (cursor.func_190916_E() <= slot.func_178170_b(cursor)) {
                            slot.func_75215_d(cursor);
                            inventory.func_70437_b(inSlot);
                        }
                    } else if (stackable(inSlot, cursor)
                            && cursor.func_190916_E() + inSlot.func_190916_E() <= cursor.func_77976_d()) {
                        // A slot that takes nothing in still lets a matching stack be picked up
                        // onto the cursor.
                        ItemStack taken = slot.func_75209_a(inSlot.func_190916_E());
                        cursor.func_190917_f(taken.func_190916_E());
                        slot.func_190901_a(player, taken);
                    }
                    if (inventory.func_70445_o().func_190926_b()) {
                        inventory.func_70437_b(ItemStack.field_190927_a);
                    }
                }
                slot.func_75218_e();
                return inSlot.func_77946_l();
            }
            case QUICK_MOVE -> {
                if (slotId < 0) {
                    return ItemStack.field_190927_a;
                }
                Slot slot = this.func_75139_a(slotId);
                if (!slot.func_82869_a(player)) {
                    return ItemStack.field_190927_a;
                }
                ItemStack result = ItemStack.field_190927_a;
                // Repeats while the rule keeps moving the same kind of item out of the slot.
                for (ItemStack moved = this.func_82846_b(player, slotId);
                        !moved.func_190926_b() && slot.func_75211_c().func_77969_a(moved);
                        moved = this.func_82846_b(player, slotId)) {
                    // Keeps the copy of the last move, unlike Minecraft, which returns the copy of
                    // the first move and repeats by calling the click again.
                    result = moved.func_77946_l();
                }
                return result;
            }
            case THROW -> {
                if (slotId >= 0 && cursor.func_190926_b()) {
                    Slot slot = this.func_75139_a(slotId);
                    if (slot.func_75216_d() && slot.func_82869_a(player)) {
                        ItemStack thrown = slot.func_75209_a(button == 0 ? 1 : slot.func_75211_c().func_190916_E());
                        slot.func_190901_a(player, thrown);
                        player.func_71019_a(thrown, true);
                    }
                }
                return ItemStack.field_190927_a;
            }
            case SWAP -> {
                if (slotId >= 0 && button >= 0 && button < 9) {
                    Slot slot = this.func_75139_a(slotId);
                    ItemStack hotbar = inventory.func_70301_a(button);
                    ItemStack inSlot = slot.func_75211_c();
                    if ((hotbar.func_190926_b() || slot.func_75214_a(hotbar))
                            && (inSlot.func_190926_b() || slot.func_82869_a(player))) {
                        // Swaps whole stacks with no check of the slot's size limit and no onTake
                        // call, unlike Minecraft, which splits a stack too big for the slot and
                        // calls onTake on the slot it took from.
                        inventory.func_70299_a(button, inSlot.func_77946_l());
                        slot.func_75215_d(hotbar.func_77946_l());
                    }
                }
                return ItemStack.field_190927_a;
            }
            case PICKUP_ALL -> {
                // A double click gathers matching stacks onto the cursor, part stacks first.
                if (slotId >= 0 && !cursor.func_190926_b()) {
                    Slot clicked = this.func_75139_a(slotId);
                    if (!clicked.func_75216_d() || !clicked.func_82869_a(player)) {
                        for (int pass = 0; pass < 2; ++pass) {
                            // Always scans from the first slot to the last, unlike Minecraft,
                            // which scans from the last slot back when the button is 1.
                            for (Slot slot : this.field_75151_b) {
                                ItemStack inSlot = slot.func_75211_c();
                                int room = cursor.func_77976_d() - cursor.func_190916_E();
                                if (room <= 0 || inSlot.func_190926_b() || !stackable(inSlot, cursor)
                                        || !slot.func_82869_a(player)
                                        || pass == 0 && inSlot.func_190916_E() == inSlot.func_77976_d()) {
                                    continue;
                                }
                                ItemStack taken = slot.func_75209_a(Math.min(room, inSlot.func_190916_E()));
                                cursor.func_190917_f(taken.func_190916_E());
                                slot.func_190901_a(player, taken);
                            }
                        }
                    }
                }
                return ItemStack.field_190927_a;
            }
            case QUICK_CRAFT -> {
                this.quickCraft(slotId, button & 3, button >> 2 & 3, player);
                return ItemStack.field_190927_a;
            }
            default -> {
                // CLONE copies a stack only in creative mode, which this host's players are not in.
                return ItemStack.field_190927_a;
            }
        }
    }

    /**
     * One step of a drag: stage 0 begins it in a mode (0 spreads the cursor evenly, 1 puts one
     * in each slot), stage 1 adds a slot, stage 2 spreads the cursor over the slots.
     */
    private void quickCraft(int slotId, int stage, int mode, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        ItemStack cursor = inventory.func_70445_o();
        if (stage == 0) {
            this.dragSlots.clear();
            this.dragMode = mode <= 1 && !cursor.func_190926_b() ? mode : -1;
        } else if (stage == 1 && this.dragMode >= 0 && slotId >= 0) {
            Slot slot = this.func_75139_a(slotId);
            ItemStack inSlot = slot.func_75211_c();
            if (slot.func_75214_a(cursor) && (inSlot.func_190926_b() || stackable(inSlot, cursor))
                    && cursor.func_190916_E() > this.dragSlots.size()) {
                this.dragSlots.add(slot);
            }
        } else if (stage == 2 && this.dragMode >= 0 && !this.dragSlots.isEmpty()) {
            int each = this.dragMode == 0 ? cursor.func_190916_E() / this.dragSlots.size() : 1;
            for (Slot slot : this.dragSlots) {
                ItemStack inSlot = slot.func_75211_c();
                int amount = Math.min(each, slot.func_178170_b(cursor) - inSlot.func_190916_E());
                if (amount <= 0 || cursor.func_190926_b()) {
                    continue;
                }
                if (inSlot.func_190926_b()) {
                    slot.func_75215_d(cursor.func_77979_a(amount));
                } else {
                    inSlot.func_190917_f(amount);
                    cursor.func_190918_g(amount);
                    slot.func_75218_e();
                }
            }
            if (cursor.func_190926_b()) {
                inventory.func_70437_b(ItemStack.field_190927_a);
            }
            this.dragMode = -1;
            this.dragSlots.clear();
        } else {
            this.dragMode = -1;
            this.dragSlots.clear();
        }
    }

    /**
     * mergeItemStack: moves the stack into the slots start..end-1, first onto matching stacks,
     * then into empty slots; true when anything moved.
     */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.func_190926_b(); ++pass) {
            for (int n = 0; n < end - start && !stack.func_190926_b(); ++n) {
                Slot slot = this.func_75139_a(reverse ? end - 1 - n : start + n);
                ItemStack inSlot = slot.func_75211_c();
                if (pass == 0 && !inSlot.func_190926_b() && stackable(inSlot, stack)) {
                    int amount = Math.min(stack.func_190916_E(), slot.func_178170_b(stack) - inSlot.func_190916_E());
                    if (amount > 0) {
                        inSlot.func_190917_f(amount);
                        stack.func_190918_g(amount);
                        slot.func_75218_e();
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.func_190926_b() && slot.func_75214_a(stack)) {
                    // Goes on filling further empty slots, unlike Minecraft, whose merge stops
                    // after the first empty slot that takes the stack.
                    slot.func_75215_d(stack.func_77979_a(Math.min(stack.func_190916_E(), slot.func_178170_b(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    private static boolean stackable(ItemStack a, ItemStack b) {
        return a.func_77969_a(b) && ItemStack.func_77970_a(a, b);
    }
}
