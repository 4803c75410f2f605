/*
 * Carries the mod's packets over one Forge event channel named ae2, with a registry per direction
 * that maps packet classes to ids and ids back to factories. Sending writes the id and then the
 * body into a new buffer. Receiving decodes on the connection's thread and schedules the handler
 * on the main thread. init() must run before anything is sent, and both sides must register the
 * kinds in the same order, or the same id would name different packets.
 */
package ae2.core.network;

import ae2.core.AppEng;
import ae2.core.network.clientbound.MEInventoryUpdatePacket;
import ae2.core.network.clientbound.NetworkStatusPacket;
import ae2.core.network.clientbound.OpenGuiPacket;
import ae2.core.network.clientbound.ProviderSelectionPagePacket;
import ae2.core.network.clientbound.StarmapUpdatePacket;
import ae2.core.network.serverbound.ConfigValueServerPacket;
import ae2.core.network.serverbound.ContainerActionPacket;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.core.network.serverbound.StarmapCommandPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.FMLEventChannel;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

/**
 * The mod's packet channel. A packet goes out as its kind's id (a varint, in registration order
 * per direction) followed by its body; the other side makes an empty packet of that kind, reads
 * the body into it and handles it. A frame with an unknown id, a body that fails to read or bytes
 * left over is refused and never handled.
 */
public final class InitNetwork {
    public static final String CHANNEL = AppEng.MOD_ID;

    /**
     * Each direction has its own numbering, so a client-bound kind and a server-bound kind can
     * share the same id.
     */
    private static final Registry<ClientboundPacket> CLIENTBOUND = new Registry<>();
    private static final Registry<ServerboundPacket> SERVERBOUND = new Registry<>();
    /**
     * Null until init() runs; channel() turns that into an IllegalStateException rather than a
     * NullPointerException.
     */
    private static FMLEventChannel channel;

    private InitNetwork() {
    }

    /** Opens the channel and registers every packet kind; both sides must register the same order. */
    public static void init() {
        // Ids follow this order: OpenGuiPacket is client-bound id 0 and NetworkStatusPacket is id
        // 4, while InventoryActionPacket is server-bound id 0. Inserting a kind in the middle
        // renumbers every kind after it.
        CLIENTBOUND.register(OpenGuiPacket.class, OpenGuiPacket::new);
        CLIENTBOUND.register(ProviderSelectionPagePacket.class, ProviderSelectionPagePacket::new);
        CLIENTBOUND.register(StarmapUpdatePacket.class, StarmapUpdatePacket::new);
        CLIENTBOUND.register(MEInventoryUpdatePacket.class, MEInventoryUpdatePacket::new);
        CLIENTBOUND.register(NetworkStatusPacket.class, NetworkStatusPacket::new);
        SERVERBOUND.register(InventoryActionPacket.class, InventoryActionPacket::new);
        SERVERBOUND.register(ConfigValueServerPacket.class, ConfigValueServerPacket::new);
        SERVERBOUND.register(ContainerActionPacket.class, ContainerActionPacket::new);
        SERVERBOUND.register(StarmapCommandPacket.class, StarmapCommandPacket::new);
        // The channel opens after the kinds are registered, and the instance registered on it
        // receives both packet events.
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL);
        channel.register(new InitNetwork());
    }

    /** The registered packet kinds, client-bound first, for the host's listing. */
    public static List<String> registeredPackets() {
        var names = new ObjectArrayList<String>();
        // The linked map keeps insertion order, so the names come out in id order within each
        // direction.
        CLIENTBOUND.ids.keySet().forEach(type -> names.add(type.getSimpleName()));
        SERVERBOUND.ids.keySet().forEach(type -> names.add(type.getSimpleName()));
        return names;
    }

    public static void sendToClient(EntityPlayerMP player, ClientboundPacket packet) {
        // Example: a StarmapUpdatePacket gets id 2, written as the single varint byte 2, and its
        // own write() then appends the body; an unregistered class throws before anything is sent.
        var data = frame(CLIENTBOUND.id(packet));
        packet.write(data);
        channel().sendTo(new FMLProxyPacket(data, CHANNEL), player);
    }

    public static void sendToServer(ServerboundPacket packet) {
        var data = frame(SERVERBOUND.id(packet));
        packet.write(data);
        channel().sendToServer(new FMLProxyPacket(data, CHANNEL));
    }

    static FMLEventChannel channel() {
        if (channel == null) {
            throw new IllegalStateException("The network channel is not open yet");
        }
        return channel;
    }

    private static PacketBuffer frame(int id) {
        var data = new PacketBuffer(Unpooled.buffer());
        data.func_150787_b(id);
        return data;
    }

    /** Reads a received frame, or returns null (after a warning) when it is malformed. */
    static <P> P decode(Registry<P> registry, ByteBuf payload, Reader<P> reader) {
        try {
            var data = new PacketBuffer(payload);
            // The id is read first, and an unknown id throws from create before any of the body is
            // read.
            P packet = registry.create(data.func_150792_a());
            reader.read(packet, data);
            // A frame longer than what read consumed is treated as malformed, so read and write
            // must match byte for byte.
            if (data.isReadable()) {
                throw new IllegalArgumentException(data.readableBytes() + " bytes left after the packet");
            }
            return packet;
        } catch (RuntimeException e) {
            NetworkPacketHelper.warnMalformedPacket(e, "frame", "Ignoring a malformed packet");
            return null;
        }
    }

    /**
     * Packets arrive on the connection's thread; they are read there and handled on the side's
     * main thread, where the game's state may be touched.
     */
    @SubscribeEvent
    public void onClientPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        var packet = decode(CLIENTBOUND, event.getPacket().payload(), ClientboundPacket::read);
        // A null packet was already logged by decode and is dropped.
        if (packet != null) {
            FMLCommonHandler.instance().getWorldThread(event.getHandler())
                    .func_152344_a(() -> packet.handleClient(Minecraft.func_71410_x()));
        }
    }

    @SubscribeEvent
    public void onServerPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        var packet = decode(SERVERBOUND, event.getPacket().payload(), ServerboundPacket::read);
        if (packet != null) {
            // The sending player is read on the network thread and captured, so the scheduled
            // handler receives it with the packet.
            var player = event.getHandler().field_147369_b;
            FMLCommonHandler.instance().getWorldThread(event.getHandler())
                    .func_152344_a(() -> packet.handleServer(player));
        }
    }

    @FunctionalInterface
    interface Reader<P> {
        void read(P packet, ByteBuf data);
    }

    /** The packet kinds of one direction, numbered in registration order. */
    static final class Registry<P> {
        /**
         * A kind's id is its index in this list.
         */
        private final List<Supplier<? extends P>> factories = new ObjectArrayList<>();
        /** Each kind's id, in registration order. */
        private final Object2IntLinkedOpenHashMap<Class<?>> ids = new Object2IntLinkedOpenHashMap<>();

        <T extends P> void register(Class<T> type, Supplier<T> factory) {
            // Registering a class twice throws, since a second put would point its id at the new
            // factory and leave the first one unreachable.
            if (this.ids.containsKey(type)) {
                throw new IllegalStateException(type.getName() + " is already registered");
            }
            this.ids.put(type, this.factories.size());
            this.factories.add(factory);
        }

        int id(P packet) {
            // Lookup uses the exact class, so a subclass of a registered kind is not found and
            // throws.
            if (!this.ids.containsKey(packet.getClass())) {
                throw new IllegalArgumentException(packet.getClass().getName() + " is not registered");
            }
            return this.ids.getInt(packet.getClass());
        }

        P create(int id) {
            // Ids come from the wire, so both ends of the range are checked before the list is
            // indexed.
            if (id < 0 || id >= this.factories.size()) {
                throw new IllegalArgumentException("Unknown packet id " + id);
            }
            return this.factories.get(id).get();
        }
    }
}
