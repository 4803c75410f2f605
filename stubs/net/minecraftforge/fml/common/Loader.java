// Stand-in for Forge 1.12.2's Loader (host stand-in). It does the host's part of loading a mod:
// it constructs each @Mod class, sets its @Mod.Instance field and fires the lifecycle events at
// its @Mod.EventHandler methods, with the other mods' ids present for isModLoaded.
package net.minecraftforge.fml.common;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLStateEvent;
import net.minecraftforge.fml.relauncher.Side;

public final class Loader {
    private static final Loader INSTANCE = new Loader();

    private final Set<String> loadedModIds = new LinkedHashSet<>();
    private final Map<String, Object> mods = new LinkedHashMap<>();
    private Side side = Side.CLIENT;

    private Loader() {
    }

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modId) {
        return INSTANCE.loadedModIds.contains(modId);
    }

    public Side getSide() {
        return this.side;
    }

    /** The constructed @Mod instances by mod id. */
    public Map<String, Object> getMods() {
        return this.mods;
    }

    /**
     * Loads the given @Mod classes as Forge does, with the ids of other (stand-in) mods present.
     */
    public void loadMods(Side side, File configDir, List<Class<?>> modClasses, Set<String> otherModIds) {
        this.side = side;
        // Mod ids are a set, so a repeated id is kept once and its later instance replaces the
        // earlier in mods; Forge stops loading on duplicate mods instead.
        this.loadedModIds.addAll(otherModIds);
        for (Class<?> modClass : modClasses) {
            this.loadedModIds.add(modClass.getAnnotation(Mod.class).modid());
        }
        List<Object> constructed = new ArrayList<>();
        for (Class<?> modClass : modClasses) {
            Object mod = construct(modClass);
            this.mods.put(modClass.getAnnotation(Mod.class).modid(), mod);
            constructed.add(mod);
        }
        // Only these three lifecycle events fire, in list order; Forge also fires the
        // construction, inter-mod message and load-complete events around them.
        fire(constructed, new FMLPreInitializationEvent(side, configDir));
        fire(constructed, new FMLInitializationEvent(side));
        fire(constructed, new FMLPostInitializationEvent(side));
    }

    private static Object construct(Class<?> modClass) {
        try {
            Object mod = modClass.getDeclaredConstructor().newInstance();
            for (Field field : modClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(Mod.Instance.class) && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, mod);
                }
            }
            return mod;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modClass.getName(), e);
        }
    }

    private static void fire(List<Object> mods, FMLStateEvent event) {
        for (Object mod : mods) {
            for (Method method : mod.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(mod, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Mod handler failed: " + method, e);
                    }
                }
            }
        }
    }
}
