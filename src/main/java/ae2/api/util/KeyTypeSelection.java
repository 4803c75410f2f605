package ae2.api.util;

import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.AEKeyTypes;

import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.ResourceLocation;

/**
 * Which key types a host shows, out of those its filter admits. All admitted types start enabled.
 */
public final class KeyTypeSelection {
    private static final String TAG = "keyTypes";

    private final Runnable onChange;
    private final Predicate<AEKeyType> filter;
    private final ReferenceLinkedOpenHashSet<AEKeyType> enabled = new ReferenceLinkedOpenHashSet<>();

    public KeyTypeSelection(Runnable onChange, Predicate<AEKeyType> filter) {
        this.onChange = onChange;
        this.filter = filter;
        for (AEKeyType type : AEKeyTypes.getAll()) {
            if (filter.test(type)) {
                this.enabled.add(type);
            }
        }
    }

    public Set<AEKeyType> enabledSet() {
        return Collections.unmodifiableSet(this.enabled);
    }

    /** Switches one admitted type on or off; at least one type always stays enabled. */
    public void setEnabled(AEKeyType type, boolean on) {
        if (!this.filter.test(type) || !on && this.enabled.size() == 1 && this.enabled.contains(type)) {
            return;
        }
        if (on ? this.enabled.add(type) : this.enabled.remove(type)) {
            this.onChange.run();
        }
    }

    public void readFromNBT(NBTTagCompound tag) {
        if (!tag.func_150297_b(TAG, 9)) {
            return;
        }
        var list = tag.func_150295_c(TAG, 8);
        var read = new ReferenceLinkedOpenHashSet<AEKeyType>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            AEKeyType type = AEKeyTypes.get(new ResourceLocation(list.func_150307_f(i)));
            if (type != null && this.filter.test(type)) {
                read.add(type);
            }
        }
        // A saved list naming no known type leaves the selection as it was rather than empty.
        if (!read.isEmpty()) {
            this.enabled.clear();
            this.enabled.addAll(read);
        }
    }

    public void writeToNBT(NBTTagCompound tag) {
        var list = new NBTTagList();
        for (AEKeyType type : this.enabled) {
            list.func_74742_a(new NBTTagString(type.getId().toString()));
        }
        tag.func_74782_a(TAG, list);
    }
}
