// Stand-in for Forge 1.12.2's NetworkRegistry (host stand-in, written from the mod's calls): the GUI
// handler each mod registers, found again when a player opens one of the mod's GUIs.
package net.minecraftforge.fml.common.network;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import net.minecraftforge.fml.common.Loader;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<Object, IGuiHandler> guiHandlers = new Object2ObjectOpenHashMap<>();

    /** The mod is its @Mod instance. */
    public void registerGuiHandler(Object mod, IGuiHandler handler) {
        this.guiHandlers.put(mod, handler);
    }

    /** The handler of a mod, given as its instance or its mod id; null when it registered none. */
    public IGuiHandler getGuiHandler(Object mod) {
        Object instance = mod instanceof String modId ? Loader.instance().getMods().get(modId) : mod;
        return this.guiHandlers.get(instance);
    }
}
