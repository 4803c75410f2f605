// Stand-in for Forge 1.12.2's IForgeRegistryEntry (host stand-in, written from the mod's calls):
// what a registry holds (items, blocks, recipes) carries its registry name.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IForgeRegistryEntry<V> {
    V setRegistryName(ResourceLocation name);

    @Nullable
    ResourceLocation getRegistryName();

    /** The plain base class the host's entries extend. */
    abstract class Impl<T extends IForgeRegistryEntry<T>> implements IForgeRegistryEntry<T> {
        private ResourceLocation registryName;

        @Override
        @SuppressWarnings("unchecked")
        public final T setRegistryName(ResourceLocation name) {
            // The host refuses a second name: an entry is registered under one id only.
            if (this.registryName != null) {
                throw new IllegalStateException("Attempted to set registry name with existing registry name! New: "
                        + name + " Old: " + this.registryName);
            }
            this.registryName = name;
            return (T) this;
        }

        /** A bare name takes the "minecraft" namespace, as a ResourceLocation does. */
        public final T setRegistryName(String name) {
            // Forge instead prefixes a bare name with the id of the mod being loaded, using
            // minecraft only when no mod is active.
            return setRegistryName(new ResourceLocation(name));
        }

        public final T setRegistryName(String namespace, String path) {
            return setRegistryName(new ResourceLocation(namespace, path));
        }

        @Override
        @Nullable
        public final ResourceLocation getRegistryName() {
            return this.registryName;
        }
    }
}
