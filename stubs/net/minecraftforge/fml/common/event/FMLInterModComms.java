// Stand-in for Forge 1.12.2's FMLInterModComms (host stand-in, written from the mod's calls): the
// inter-mod message queue. A mod sends a message to another mod by id during its start; the host
// hands each mod the messages sent to it (as Forge does between init and post-init).
package net.minecraftforge.fml.common.event;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraftforge.fml.common.Loader;

public class FMLInterModComms {
    private static final Map<String, List<IMCMessage>> QUEUES = new Object2ObjectLinkedOpenHashMap<>();

    private FMLInterModComms() {
    }

    /**
     * Sends the name of a class implementing java.util.function.Function that the receiver
     * constructs and applies. False when the receiving mod is not loaded.
     */
    public static synchronized boolean sendFunctionMessage(String modId, String key, String functionClassName) {
        if (!Loader.isModLoaded(modId)) {
            return false;
        }
        QUEUES.computeIfAbsent(modId, id -> new ObjectArrayList<>()).add(new IMCMessage(key, functionClassName));
        return true;
    }

    /** The host's delivery: takes the messages queued for a mod, each delivered once. */
    public static synchronized List<IMCMessage> takeMessages(String modId) {
        var messages = QUEUES.remove(modId);
        return messages == null ? List.of() : messages;
    }

    /**
     * Only function messages exist in this stub; Forge's messages can also carry strings, NBT
     * compounds, item stacks and resource locations, and name their sender.
     */
    public static final class IMCMessage {
        public final String key;
        private final String functionClassName;

        private IMCMessage(String key, String functionClassName) {
            this.key = key;
            this.functionClassName = functionClassName;
        }

        public boolean isFunctionMessage() {
            return this.functionClassName != null;
        }

        /** Constructs the named function class by its no-argument constructor. */
        @SuppressWarnings("unchecked")
        public <T, V> Optional<Function<T, V>> getFunctionValue(Class<T> functionFrom, Class<V> functionTo) {
            try {
                var type = Class.forName(this.functionClassName).asSubclass(Function.class);
                return Optional.of((Function<T, V>) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Bad IMC function " + this.functionClassName, e);
            }
        }
    }
}
