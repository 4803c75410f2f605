/*
 * Defines the settings store that hosts use. It is made through Builder: register each setting
 * with its default, then build. The built manager runs the Runnable given to builder on each
 * change.
 */
package ae2.api.util;

import ae2.api.config.Setting;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The enum settings of a host, each with its current value; a change is reported to the host.
 */
public interface IConfigManager {
    static Builder builder(Runnable onChange) {
        return new Builder(onChange);
    }

    Set<Setting<?>> getSettings();

    boolean hasSetting(Setting<?> setting);

    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T value);

    /** Reads the values saved under the settings' names; unknown or missing values are kept. */
    void readFromNBT(NBTTagCompound tag);

    void writeToNBT(NBTTagCompound tag);

    final class Builder {
        private final Runnable onChange;
        private final Object2ObjectLinkedOpenHashMap<Setting<?>, Enum<?>> settings =
                new Object2ObjectLinkedOpenHashMap<>();

        private Builder(Runnable onChange) {
            this.onChange = onChange;
        }

        public <T extends Enum<T>> Builder registerSetting(Setting<T> setting, T defaultValue) {
            // Registering the same setting again replaces its default.
            this.settings.put(setting, setting.cast(defaultValue));
            return this;
        }

        public IConfigManager build() {
            // The manager copies the map, so settings registered after build never affect a
            // manager already built.
            return new ConfigManager(this.settings, this.onChange);
        }
    }
}
