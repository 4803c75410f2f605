// Stand-in for Forge's EventBus (host stand-in, written from the mod's calls): registered objects'
// @SubscribeEvent methods (static ones for a registered class) hear every posted event of their
// parameter's type, in registration order.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class EventBus {
    private record Listener(Object target, Method method, Class<?> type) {
    }

    private final List<Listener> listeners = new ObjectArrayList<>();

    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            // A @SubscribeEvent method with the wrong parameters is skipped silently here; Forge's
            // bus throws on it.
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    && Modifier.isStatic(method.getModifiers()) == isClass) {
                // Registering the same object twice adds its listeners again, so each hears events
                // twice; Forge's bus ignores a repeat registration.
                this.listeners.add(new Listener(isClass ? null : target, method, method.getParameterTypes()[0]));
            }
        }
    }

    /** Tells every listener of the event's type. */
    public void post(Event event) {
        for (Listener listener : List.copyOf(this.listeners)) {
            if (listener.type.isInstance(event)) {
                try {
                    listener.method.invoke(listener.target, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }
}
