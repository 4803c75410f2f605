package ae2.api.util;

import ae2.api.config.Setting;

import it.unimi.dsi.fastutil.objects.Reference2ObjectLinkedOpenHashMap;

import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The settings of one device, each with its value, saved under the setting's name.
 */
public interface IConfigManager {
    Set<Setting<?>> getSettings();

    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T value);

    void writeToNBT(NBTTagCompound tag);

    /** Reads the settings the tag names; a setting it does not name keeps its value. */
    void readFromNBT(NBTTagCompound tag);

    /** A builder of a manager that runs onChange whenever a value changes. */
    static Builder builder(Runnable onChange) {
        return new Builder(onChange);
    }

    final class Builder {
        private final Runnable onChange;
        private final Reference2ObjectLinkedOpenHashMap<Setting<?>, Enum<?>> defaults = new Reference2ObjectLinkedOpenHashMap<>();

        private Builder(Runnable onChange) {
            this.onChange = onChange;
        }

        public <T extends Enum<T>> Builder registerSetting(Setting<T> setting, T defaultValue) {
            this.defaults.put(setting, defaultValue);
            return this;
        }

        public IConfigManager build() {
            return new ConfigManager(this.onChange, this.defaults);
        }
    }
}
