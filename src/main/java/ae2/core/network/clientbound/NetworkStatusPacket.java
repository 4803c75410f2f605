/*
 * Carries one page of a network status snapshot to the client, together with the window id, source
 * generation, snapshot revision and page position. An oversize flag replaces the status body,
 * which is then neither written nor read. If read finds bad page fields or leftover bytes, it
 * resets every field to a neutral state and consumes the rest of the buffer instead of throwing.
 * The client handler then passes whatever was read, including that reset state, to an open
 * ContainerNetworkStatus.
 */
package ae2.core.network.clientbound;

import ae2.container.implementations.ContainerNetworkStatus;
import ae2.container.networking.NetworkStatus;
import ae2.core.network.ClientboundPacket;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class NetworkStatusPacket extends ClientboundPacket {

    /**
     * -1 is the window id used by the constructor that takes only a status.
     */
    private int windowId = -1;
    private long sourceGeneration;
    private long snapshotRevision;
    private int pageIndex;
    private int pageCount = 1;
    private boolean oversize;
    private NetworkStatus status;
    private boolean canExportGrid;

    public NetworkStatusPacket() {
    }

    public NetworkStatusPacket(NetworkStatus status, boolean canExportGrid) {
        // Describes a complete snapshot sent as page 0 of 1.
        this(-1, 0, 0, 0, 1, false, status, canExportGrid);
    }

    public NetworkStatusPacket(int windowId, long sourceGeneration, long snapshotRevision, NetworkStatus status, boolean canExportGrid) {
        this(windowId, sourceGeneration, snapshotRevision, 0, 1, false, status, canExportGrid);
    }

    public NetworkStatusPacket(int windowId, long sourceGeneration, long snapshotRevision, int pageIndex, int pageCount, boolean oversize, NetworkStatus status, boolean canExportGrid) {
        this.windowId = windowId;
        this.sourceGeneration = sourceGeneration;
        this.snapshotRevision = snapshotRevision;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
        this.oversize = oversize;
        this.status = status;
        this.canExportGrid = canExportGrid;
    }

    @Override
    protected void read(ByteBuf buf) {
        try {
            var data = new PacketBuffer(buf);
            windowId = data.func_150792_a();
            sourceGeneration = data.func_179260_f();
            snapshotRevision = data.func_179260_f();
            pageIndex = data.func_150792_a();
            pageCount = data.func_150792_a();
            oversize = data.readBoolean();
            status = oversize ? null : NetworkStatus.read(data);
            canExportGrid = data.readBoolean();
            // An oversize packet must be page 0 of 1, and any unread byte means the layout did not
            // match write.
            if (pageCount <= 0 || pageIndex < 0 || pageIndex >= pageCount
                    || (oversize && (pageIndex != 0 || pageCount != 1)) || data.isReadable()) {
                throw new IllegalArgumentException("Invalid network status page identity");
            }
        } catch (RuntimeException e) {
            status = null;
            windowId = -1;
            sourceGeneration = 0;
            snapshotRevision = 0;
            pageIndex = 0;
            // A page count of 0 can never pass the check above, so it marks a packet that failed
            // to decode.
            pageCount = 0;
            oversize = false;
            canExportGrid = false;
            // Consumes the rest of the buffer even though decoding failed.
            buf.skipBytes(buf.readableBytes());
        }
    }

    @Override
    protected void write(ByteBuf buf) {
        var data = new PacketBuffer(buf);
        data.func_150787_b(windowId);
        data.func_179254_b(sourceGeneration);
        data.func_179254_b(snapshotRevision);
        data.func_150787_b(pageIndex);
        data.func_150787_b(pageCount);
        data.writeBoolean(oversize);
        // status must be non-null unless oversize is set.
        if (!oversize) {
            status.write(data);
        }
        data.writeBoolean(canExportGrid);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void handleClient(Minecraft minecraft) {
        // The packet is dropped unless the player's open container is a ContainerNetworkStatus.
        if (minecraft.field_71439_g != null
                && minecraft.field_71439_g.field_71070_bA instanceof ContainerNetworkStatus container) {
            container.acceptStatusPage(windowId, sourceGeneration, snapshotRevision, pageIndex, pageCount, oversize, status, canExportGrid);
        }
    }
}
