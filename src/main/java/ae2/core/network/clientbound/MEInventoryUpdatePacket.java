/*
 * Carries a terminal's inventory entries from server to client and applies them to the matching
 * ContainerMEStorage. The write side sends the window id, a full-update flag and a count. Then,
 * for each entry, it sends a serial, an optional key tag, the stored amount and the craftable
 * flag. read takes them back in that order. handleClient drops the update unless the window id
 * still matches, so updates for a closed window do nothing.
 */
package ae2.core.network.clientbound;

import ae2.api.stacks.AEKey;
import ae2.container.me.common.ContainerMEStorage;
import ae2.container.me.common.GridInventoryEntry;
import ae2.core.network.ClientboundPacket;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Changed entries of a terminal's view of the network, for the client's container of the window.
 */
public final class MEInventoryUpdatePacket extends ClientboundPacket {
    private int windowId;
    private boolean fullUpdate;
    /**
     * Starts as an empty list, so a packet built with the no-argument constructor and never read
     * writes a count of zero.
     */
    private List<GridInventoryEntry> entries = List.of();

    public MEInventoryUpdatePacket() {
    }

    public MEInventoryUpdatePacket(int windowId, boolean fullUpdate, List<GridInventoryEntry> entries) {
        this.windowId = windowId;
        this.fullUpdate = fullUpdate;
        this.entries = entries;
    }

    @Override
    protected void read(ByteBuf data) {
        var buffer = new PacketBuffer(data);
        this.windowId = buffer.func_150792_a();
        this.fullUpdate = buffer.readBoolean();
        int count = buffer.func_150792_a();
        // Each entry takes well over one byte, so a count above the readable bytes can never be
        // satisfied. Rejecting it here also stops a huge count from pre-sizing the list below.
        if (count < 0 || count > buffer.readableBytes()) {
            throw new IllegalArgumentException("Bad entry count " + count);
        }
        var read = new ObjectArrayList<GridInventoryEntry>(count);
        for (int i = 0; i < count; i++) {
            long serial = buffer.readLong();
            // A null tag stands for an entry with no key, which write sends when entry.what() is
            // null. It comes back as a null AEKey.
            var tag = ByteBufUtils.readTag(buffer);
            AEKey what = tag == null ? null : AEKey.fromTagGeneric(tag);
            // The constructor arguments are evaluated left to right, so the amount is read before
            // the craftable flag, matching write.
            read.add(new GridInventoryEntry(serial, what, buffer.readLong(), buffer.readBoolean()));
        }
        this.entries = read;
    }

    @Override
    protected void write(ByteBuf data) {
        var buffer = new PacketBuffer(data);
        buffer.func_150787_b(this.windowId);
        buffer.writeBoolean(this.fullUpdate);
        buffer.func_150787_b(this.entries.size());
        for (var entry : this.entries) {
            buffer.writeLong(entry.serial());
            ByteBufUtils.writeTag(buffer, entry.what() == null ? null : entry.what().toTagGeneric());
            buffer.writeLong(entry.storedAmount());
            buffer.writeBoolean(entry.craftable());
        }
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void handleClient(Minecraft minecraft) {
        // Both the field_71439_g null check and the window comparison must pass. A packet that
        // arrives after the window changed is ignored, not applied to another container.
        if (minecraft.field_71439_g != null && minecraft.field_71439_g.field_71070_bA instanceof ContainerMEStorage container
                && container.field_75152_c == this.windowId) {
            container.receiveInventoryUpdate(this.fullUpdate, this.entries);
        }
    }
}
