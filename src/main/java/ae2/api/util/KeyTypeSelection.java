/*
 * Tracks which key types a terminal shows and stores them in NBT as a list of type ids. The filter
 * applies at the start, when every allowed registered type is enabled, and again whenever types
 * are enabled or read back. setEnabled reports changes through onChange; readFromNBT replaces the
 * set without reporting.
 */
package ae2.api.util;

import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.AEKeyTypes;

import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.Constants;

/**
 * Which key types a terminal shows, out of the registered types the filter allows; all of them
 * at first.
 */
public final class KeyTypeSelection {
    private static final String TAG = "keyTypes";

    private final Runnable onChange;
    private final Predicate<AEKeyType> filter;
    /**
     * Compared by identity, which fits because types are singletons; linked, so the saved list
     * keeps a steady order.
     */
    private final ReferenceLinkedOpenHashSet<AEKeyType> enabled = new ReferenceLinkedOpenHashSet<>();

    public KeyTypeSelection(Runnable onChange, Predicate<AEKeyType> filter) {
        this.onChange = onChange;
        this.filter = filter;
        // Only types registered by the time this is built start out enabled.
        for (var type : AEKeyTypes.getAll()) {
            if (filter.test(type)) {
                this.enabled.add(type);
            }
        }
    }

    public Set<AEKeyType> enabledSet() {
        return this.enabled;
    }

    public void setEnabled(AEKeyType type, boolean enabled) {
        // add and remove report whether the set changed, so onChange runs only for a real change
        // to an allowed type; a type the filter refuses is ignored.
        if (this.filter.test(type) && (enabled ? this.enabled.add(type) : this.enabled.remove(type))) {
            this.onChange.run();
        }
    }

    public void writeToNBT(NBTTagCompound tag) {
        var list = new NBTTagList();
        for (var type : this.enabled) {
            list.func_74742_a(new NBTTagString(type.getId().toString()));
        }
        tag.func_74782_a(TAG, list);
    }

    /** Reads the enabled types the tag names; without the tag the selection is left as it is. */
    public void readFromNBT(NBTTagCompound tag) {
        // Without the list, the selection keeps what it had, such as the all-enabled start.
        if (!tag.func_150297_b(TAG, 9)) {
            return;
        }
        // Cleared first, so types left out of the list end up disabled; ids that are unregistered
        // or not allowed are dropped.
        this.enabled.clear();
        var list = tag.func_150295_c(TAG, Constants.NBT.TAG_STRING);
        for (int i = 0; i < list.func_74745_c(); i++) {
            var type = AEKeyTypes.get(new ResourceLocation(list.func_150307_f(i)));
            if (type != null && this.filter.test(type)) {
                this.enabled.add(type);
            }
        }
    }
}
