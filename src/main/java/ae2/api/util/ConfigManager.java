/*
 * Holds the current value of each setting a builder registered and reports changes through
 * onChange. The set of settings is fixed at construction: putSetting refuses any setting outside
 * it, and reading NBT only updates settings already present. Both NBT methods use the setting's
 * name as the field and the enum constant's name as the string value.
 */
package ae2.api.util;

import ae2.api.config.Setting;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.Constants;

/**
 * The settings a builder registered, in registration order.
 */
final class ConfigManager implements IConfigManager {
    private final Object2ObjectLinkedOpenHashMap<Setting<?>, Enum<?>> values;
    private final Runnable onChange;

    ConfigManager(Map<Setting<?>, Enum<?>> defaults, Runnable onChange) {
        // The defaults are copied in their order, so later changes to the builder's map never
        // reach this manager.
        this.values = new Object2ObjectLinkedOpenHashMap<>(defaults);
        this.onChange = onChange;
    }

    @Override
    public Set<Setting<?>> getSettings() {
        return this.values.keySet();
    }

    @Override
    public boolean hasSetting(Setting<?> setting) {
        return this.values.containsKey(setting);
    }

    @Override
    public <T extends Enum<T>> T getSetting(Setting<T> setting) {
        var value = this.values.get(setting);
        if (value == null) {
            // An unregistered setting throws instead of giving null, so callers never see a
            // missing value.
            throw new IllegalArgumentException("Setting " + setting + " is not registered");
        }
        return setting.cast(value);
    }

    @Override
    public <T extends Enum<T>> void putSetting(Setting<T> setting, T value) {
        // Checked before put, because put would otherwise quietly add a new setting.
        if (!this.values.containsKey(setting)) {
            throw new IllegalArgumentException("Setting " + setting + " is not registered");
        }
        // Only a real change is reported, so the host is not saved for nothing.
        if (this.values.put(setting, setting.cast(value)) != value) {
            // Enum constants are singletons, so comparing the old value by reference is a value
            // comparison.
            this.onChange.run();
        }
    }

    @Override
    public void readFromNBT(NBTTagCompound tag) {
        for (var entry : this.values.entrySet()) {
            var setting = entry.getKey();
            // A missing field, or one that is not a string, leaves the current value.
            if (tag.func_150297_b(setting.getName(), Constants.NBT.TAG_STRING)) {
                Enum<?> value = setting.getValue(tag.func_74779_i(setting.getName()));
                if (value != null) {
                    // Reading never runs onChange.
                    entry.setValue(value);
                }
            }
        }
    }

    @Override
    public void writeToNBT(NBTTagCompound tag) {
        for (var entry : this.values.entrySet()) {
            // Every setting is written, defaults included, in registration order.
            tag.func_74778_a(entry.getKey().getName(), entry.getValue().name());
        }
    }
}
