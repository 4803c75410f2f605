/*
 * Carries one click in a mod screen from client to server. Every field is always written,
 * whichever constructor built the packet: the window id, the action ordinal, the slot, the button
 * as one byte, the serial and the item stack, then a flag and a key tag when a key is set. Fields
 * a constructor leaves unset keep their defaults: button 0, an empty stack, no key and serial -1.
 * handleServer forwards everything to AEBaseContainer.doAction for the matching window.
 */
package ae2.core.network.serverbound;

import ae2.api.stacks.AEKey;
import ae2.container.AEBaseContainer;
import ae2.core.network.ServerboundPacket;
import ae2.helpers.InventoryAction;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.ByteBufUtils;

import org.jetbrains.annotations.Nullable;

/**
 * A click in one of the mod's screens: an action on a slot of the open container (by slot number;
 * one past the last slot means the container's terminal), with the mouse button and, depending on
 * the action, a stack, a key or the serial of a terminal entry.
 */
public final class InventoryActionPacket extends ServerboundPacket {
    /**
     * Action ordinals are the wire format, so the enum order must agree on both ends.
     */
    private static final InventoryAction[] ACTIONS = InventoryAction.values();

    private int windowId;
    private InventoryAction action;
    private int slot;
    private int button;
    private ItemStack stack = ItemStack.field_190927_a;
    @Nullable
    private AEKey key;
    /**
     * -1 is the default whenever the packet was not built with a serial.
     */
    private long serial = -1L;

    public InventoryActionPacket() {
    }

    /**
     * Sets only the key; button, stack and serial keep their defaults.
     */
    public InventoryActionPacket(int windowId, InventoryAction action, int slot, AEKey key) {
        this.windowId = windowId;
        this.action = action;
        this.slot = slot;
        this.key = key;
    }

    /**
     * Sets button and stack; key stays null and serial stays -1.
     */
    public InventoryActionPacket(int windowId, InventoryAction action, int slot, int button, ItemStack stack) {
        this.windowId = windowId;
        this.action = action;
        this.slot = slot;
        this.button = button;
        this.stack = stack;
    }

    /** An action on the terminal entry with the given serial (-1 for an empty grid slot). */
    public InventoryActionPacket(int windowId, InventoryAction action, int slot, long serial) {
        this.windowId = windowId;
        this.action = action;
        this.slot = slot;
        this.serial = serial;
    }

    @Override
    protected void read(ByteBuf data) {
        var buffer = new PacketBuffer(data);
        this.windowId = buffer.func_150792_a();
        int ordinal = buffer.func_150792_a();
        // An ordinal outside the enum is rejected before indexing, so a bad value does not raise
        // an array error.
        if (ordinal < 0 || ordinal >= ACTIONS.length) {
            throw new IllegalArgumentException("Unknown inventory action " + ordinal);
        }
        this.action = ACTIONS[ordinal];
        this.slot = buffer.func_150792_a();
        // The button travels as one signed byte, so only values from -128 to 127 come back
        // unchanged.
        this.button = buffer.readByte();
        this.serial = buffer.readLong();
        this.stack = ByteBufUtils.readItemStack(buffer);
        // The flag matches the presence marker that write puts before the key. When the flag is
        // false the key stays null.
        if (buffer.readBoolean()) {
            var tag = ByteBufUtils.readTag(buffer);
            this.key = tag == null ? null : AEKey.fromTagGeneric(tag);
            // A key flagged as present but not decodable is rejected. Because of this, a non-null
            // flag always yields a non-null key.
            if (this.key == null) {
                throw new IllegalArgumentException("Unreadable key in inventory action");
            }
        }
    }

    @Override
    protected void write(ByteBuf data) {
        var buffer = new PacketBuffer(data);
        buffer.func_150787_b(this.windowId);
        buffer.func_150787_b(this.action.ordinal());
        buffer.func_150787_b(this.slot);
        buffer.writeByte(this.button);
        buffer.writeLong(this.serial);
        ByteBufUtils.writeItemStack(buffer, this.stack);
        // The presence flag lets a null key be sent, since the key tag itself is written only when
        // a key exists.
        buffer.writeBoolean(this.key != null);
        if (this.key != null) {
            ByteBufUtils.writeTag(buffer, this.key.toTagGeneric());
        }
    }

    @Override
    public void handleServer(EntityPlayerMP player) {
        // Only the window the client clicked in may act; a late packet for a closed one is dropped.
        if (player.field_71070_bA instanceof AEBaseContainer container && container.field_75152_c == this.windowId) {
            container.doAction(player, this.action, this.slot, this.button, this.stack, this.key, this.serial);
        }
    }
}
