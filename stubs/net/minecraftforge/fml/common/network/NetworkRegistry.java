// Stand-in for Forge 1.12.2's NetworkRegistry (host stand-in, written from the mod's calls): the
// mods' GUI handlers and their named packet channels.
package net.minecraftforge.fml.common.network;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Map;

import net.minecraftforge.fml.common.Loader;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<Object, IGuiHandler> guiHandlers = new Reference2ObjectOpenHashMap<>();
    private final Map<String, FMLEventChannel> channels = new Object2ObjectOpenHashMap<>();

    /** Registers the mod's GUI handler; the host's openGui for the mod goes to it. */
    public synchronized void registerGuiHandler(Object mod, IGuiHandler handler) {
        // Any object is stored as the key here, unlike Forge, which first looks up the mod's
        // container and throws for an object that is not a loaded mod.
        this.guiHandlers.put(mod, handler);
    }

    /** Host side: the GUI handler of a mod (its instance or its mod id), or null. */
    public synchronized IGuiHandler getGuiHandler(Object mod) {
        Object instance = mod instanceof String modId ? Loader.instance().getMods().get(modId) : mod;
        return this.guiHandlers.get(instance);
    }

    /** A new channel whose packets reach the listeners registered on it as events. */
    public synchronized FMLEventChannel newEventDrivenChannel(String name) {
        if (this.channels.containsKey(name)) {
            throw new IllegalStateException("Channel " + name + " already exists");
        }
        var channel = new FMLEventChannel(name);
        this.channels.put(name, channel);
        return channel;
    }
}
