/*
 * Holds one starmap pattern as an encoder type id, input and output slot lists, and an options
 * tag. The compact constructor checks and normalizes both slot lists and wraps them as
 * unmodifiable. read() and save() round-trip the form through NBT under the keys type, inputs,
 * outputs and options. The options tag passes through func_74737_b on construction, in its
 * accessor and on save, rather than being stored or returned as given.
 */
package ae2.api.starmap;

import ae2.api.stacks.GenericStack;
import ae2.util.ListIteration;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.Constants;

public record StarmapPatternForm(ResourceLocation type, List<GenericStack> inputs,
                                 List<GenericStack> outputs, NBTTagCompound options) {

    /**
     * This cap on slots per side is checked in slots() after trimming and in readSlots() on the
     * raw tag list.
     */
    private static final int MAX_SLOTS = 256;

    /**
     * A null options tag or slot list fails here with an exception, so each component must be
     * non-null.
     */
    public StarmapPatternForm {
        Objects.requireNonNull(type);
        inputs = slots(inputs);
        outputs = slots(outputs);
        options = options.func_74737_b();
    }

    private static List<GenericStack> slots(List<GenericStack> source) {
        var result = new ObjectArrayList<GenericStack>(source.size());
        ListIteration.forEach(source, result::add);
        // Only trailing nulls are trimmed, while inner nulls stay as empty slots. For example, [a,
        // null, b, null, null] becomes [a, null, b], and an all-null list becomes empty.
        while (!result.isEmpty() && result.getLast() == null) {
            result.removeLast();
        }
        int size = result.size();
        // The check runs after trimming, so 300 entries ending in 50 nulls pass with 250 slots.
        if (size > MAX_SLOTS) {
            throw new IllegalArgumentException("Invalid starmap encoding slots");
        }
        // the backing array is an Object[], not a GenericStack[]
        Object[] slots = result.elements();
        for (int i = 0; i < size; i++) {
            GenericStack slot = (GenericStack) slots[i];
            // Null slots are allowed, but a stack with an amount of zero or less is rejected.
            if (slot != null && slot.amount() <= 0) {
                throw new IllegalArgumentException("Invalid starmap encoding slots");
            }
        }
        return ObjectLists.unmodifiable(result);
    }

    public static StarmapPatternForm read(NBTTagCompound tag) {
        // The slots read back pass through the constructor, so stored data gets the same checks as
        // newly built forms.
        return new StarmapPatternForm(
                new ResourceLocation(tag.func_74779_i("type")),
                readSlots(tag, "inputs"),
                readSlots(tag, "outputs"),
                tag.func_74775_l("options"));
    }

    private static NBTTagList writeSlots(List<GenericStack> slots) {
        var list = new NBTTagList();
        int size = slots.size();
        for (int i = 0; i < size; i++) {
            // One entry is written per slot, in order, so indexes line up with those readSlots()
            // reads back.
            list.func_74742_a(GenericStack.writeTag(slots.get(i)));
        }
        return list;
    }

    private static List<GenericStack> readSlots(NBTTagCompound tag, String name) {
        var list = tag.func_150295_c(name, Constants.NBT.TAG_COMPOUND);
        // The raw list length is checked before any slot is read, counting trailing entries that
        // the constructor would later trim.
        if (list.func_74745_c() > MAX_SLOTS) {
            throw new IllegalArgumentException("Too many starmap slots");
        }
        var result = new ObjectArrayList<GenericStack>(list.func_74745_c());
        for (int i = 0; i < list.func_74745_c(); i++) {
            result.add(GenericStack.readTag(list.func_150305_b(i)));
        }
        return result;
    }

    @Override
    public NBTTagCompound options() {
        // This accessor returns the result of func_74737_b instead of the field itself.
        return options.func_74737_b();
    }

    public NBTTagCompound save() {
        var tag = new NBTTagCompound();
        tag.func_74778_a("type", type.toString());
        tag.func_74782_a("inputs", writeSlots(inputs));
        tag.func_74782_a("outputs", writeSlots(outputs));
        tag.func_74782_a("options", options.func_74737_b());
        return tag;
    }
}
