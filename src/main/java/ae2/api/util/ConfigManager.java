package ae2.api.util;

import ae2.api.config.Setting;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The plain {@link IConfigManager}: values by setting, each saved as its constant's name.
 */
final class ConfigManager implements IConfigManager {
    private final Runnable onChange;
    private final Reference2ObjectLinkedOpenHashMap<Setting<?>, Enum<?>> values;

    ConfigManager(Runnable onChange, Reference2ObjectLinkedOpenHashMap<Setting<?>, Enum<?>> defaults) {
        this.onChange = onChange;
        this.values = new Reference2ObjectLinkedOpenHashMap<>(defaults);
    }

    @Override
    public Set<Setting<?>> getSettings() {
        return this.values.keySet();
    }

    @Override
    public <T extends Enum<T>> T getSetting(Setting<T> setting) {
        var value = this.values.get(setting);
        if (value == null) {
            throw new IllegalArgumentException("Setting " + setting + " is not registered here");
        }
        return setting.getEnumClass().cast(value);
    }

    @Override
    public <T extends Enum<T>> void putSetting(Setting<T> setting, T value) {
        if (!this.values.containsKey(setting)) {
            throw new IllegalArgumentException("Setting " + setting + " is not registered here");
        }
        if (this.values.put(setting, value) != value) {
            this.onChange.run();
        }
    }

    @Override
    public void writeToNBT(NBTTagCompound tag) {
        for (var entry : this.values.entrySet()) {
            tag.func_74778_a(entry.getKey().getName(), entry.getValue().name());
        }
    }

    @Override
    public void readFromNBT(NBTTagCompound tag) {
        for (var entry : this.values.entrySet()) {
            var setting = entry.getKey();
            if (tag.func_150297_b(setting.getName(), 8)) {
                var value = setting.getValue(tag.func_74779_i(setting.getName()));
                // An unknown name (from another version) keeps the current value.
                if (value != null) {
                    entry.setValue(value);
                }
            }
        }
    }
}
