/*
 * Keeps two registries keyed by GuiKey: one from a key to a host type and container factory, and a
 * client-only one from a key to a screen factory. A screen is opened by calling createContainer on
 * both sides and then createScreen on the client over the result. All access is synchronized on
 * the class, and each key may be registered only once in each registry.
 */
package ae2.container;

import ae2.container.implementations.ContainerNetworkStatus;
import ae2.container.me.starmap.ContainerStarmap;
import ae2.tile.crafting.TilePatternStarmapDispatcher;
import ae2.tile.grid.AENetworkedTile;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's screens: for each key, the container built over its host on both sides and the screen
 * the client shows over that container.
 */
public final class GuiIds {
    /**
     * Reference maps compare keys by identity, which for enum constants is the same as equality.
     */
    private static final Map<GuiKey, ContainerType<?>> CONTAINERS = new Reference2ObjectOpenHashMap<>();
    private static final Map<GuiKey, ScreenFactory<?>> SCREENS = new Reference2ObjectOpenHashMap<>();

    private GuiIds() {
    }

    public enum GuiKey {
        PATTERN_STARMAP_DISPATCHER,
        MOLECULAR_ASSEMBLER,
        PATTERN_PROVIDER,
        REQUESTER,
        SPATIAL_ANCHOR,
        SPATIAL_IO_PORT,
        IO_PORT,
        NETWORK_STATUS
    }

    @FunctionalInterface
    public interface ContainerFactory<H> {
        AEBaseContainer create(InventoryPlayer inventory, H host);
    }

    @FunctionalInterface
    public interface ScreenFactory<C extends AEBaseContainer> {
        GuiScreen create(C container, InventoryPlayer inventory);
    }

    private record ContainerType<H>(Class<H> hostType, ContainerFactory<H> factory) {
        @Nullable
        AEBaseContainer create(InventoryPlayer inventory, Object host) {
            // A host of the wrong type gives null rather than a ClassCastException, so callers
            // must handle a null container.
            return this.hostType.isInstance(host) ? this.factory.create(inventory, this.hostType.cast(host)) : null;
        }
    }

    /** Registers the containers of the mod's own screens, at the mod's start. */
    public static void init() {
        // Only these two keys are registered here; ContainerMachine.register adds the machine
        // keys, and a key left unregistered makes createContainer return null.
        register(GuiKey.PATTERN_STARMAP_DISPATCHER, TilePatternStarmapDispatcher.class, ContainerStarmap::new);
        register(GuiKey.NETWORK_STATUS, AENetworkedTile.class, ContainerNetworkStatus::new);
    }

    /** The container a key opens over hosts of the given type. */
    public static synchronized <H> void register(GuiKey key, Class<H> hostType, ContainerFactory<H> factory) {
        if (CONTAINERS.putIfAbsent(key, new ContainerType<>(hostType, factory)) != null) {
            throw new IllegalStateException("A container is already registered for " + key);
        }
    }

    /** The screen the client shows for a key's container. */
    @SideOnly(Side.CLIENT)
    public static synchronized <C extends AEBaseContainer> void registerScreen(GuiKey key, Class<C> containerType,
                                                                             ScreenFactory<C> factory) {
        // The stored lambda casts the container to the registered class, so createScreen throws
        // ClassCastException when a key's container is of another class.
        if (SCREENS.putIfAbsent(key, (container, inventory) -> factory.create(containerType.cast(container),
                inventory)) != null) {
            throw new IllegalStateException("A screen is already registered for " + key);
        }
    }

    public static synchronized boolean isRegistered(GuiKey key) {
        // Only the container registry is checked, so a key can count as registered while having no
        // screen.
        return CONTAINERS.containsKey(key);
    }

    /** The key's container over the host, or null when the key has none for such a host. */
    @Nullable
    public static synchronized AEBaseContainer createContainer(GuiKey key, InventoryPlayer inventory, Object host) {
        var type = CONTAINERS.get(key);
        // Null for an unregistered key or for a host of the wrong type.
        return type == null ? null : type.create(inventory, host);
    }

    @SideOnly(Side.CLIENT)
    @Nullable
    @SuppressWarnings("unchecked")
    public static synchronized GuiScreen createScreen(GuiKey key, AEBaseContainer container, InventoryPlayer inventory) {
        var factory = (ScreenFactory<AEBaseContainer>) SCREENS.get(key);
        // With no screen registered this gives null, even when the key has a container.
        return factory == null ? null : factory.create(container, inventory);
    }
}
