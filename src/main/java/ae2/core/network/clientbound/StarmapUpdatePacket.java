/*
 * Carries starmap window data from the server to one client player as message frames. send hands
 * the window id and compound to StarmapWindowMessage.send, and each frame it passes back goes out
 * through sendFrame as its own packet. On the client, read decodes a frame, leaving message null
 * if decoding throws. handleClient then feeds the frame to the open ContainerStarmap's
 * incomingStarmap, but only when the window id matches, and applies any compound returned by
 * accept through receiveUpdate.
 */
package ae2.core.network.clientbound;

import ae2.container.me.starmap.ContainerStarmap;
import ae2.core.network.ClientboundPacket;
import ae2.core.network.InitNetwork;
import ae2.core.network.NetworkPacketHelper;
import ae2.core.network.StarmapWindowMessage;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class StarmapUpdatePacket extends ClientboundPacket {

    /**
     * Null after a failed read, which makes handleClient return early.
     */
    private StarmapWindowMessage message;

    public StarmapUpdatePacket() {
    }

    private StarmapUpdatePacket(StarmapWindowMessage message) {
        this.message = message;
    }

    public static void send(EntityPlayerMP player, int windowId, NBTTagCompound compound) {
        StarmapWindowMessage.send(windowId, compound, frame -> sendFrame(player, frame));
    }

    public static void sendFrame(EntityPlayerMP player, StarmapWindowMessage frame) {
        InitNetwork.sendToClient(player, new StarmapUpdatePacket(frame));
    }

    @Override
    protected void read(ByteBuf data) {
        try {
            this.message = StarmapWindowMessage.read(data);
        } catch (RuntimeException ex) {
            this.message = null;
            NetworkPacketHelper.warnMalformedPacket(ex, "starmap-update", "Ignoring malformed starmap update");
        }
    }

    @Override
    protected void write(ByteBuf data) {
        // Relies on message being set, as it is for packets built through sendFrame.
        this.message.write(data);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void handleClient(Minecraft minecraft) {
        if (this.message == null || minecraft.field_71439_g == null
                || !(minecraft.field_71439_g.field_71070_bA instanceof ContainerStarmap container)) {
            return;
        }
        // A frame addressed to another window id is dropped before it reaches this container's
        // incomingStarmap.
        if (container.field_75152_c != this.message.windowId()) {
            return;
        }
        try {
            NBTTagCompound assembled = container.incomingStarmap.accept(this.message);
            // A null result from accept leaves the container unchanged.
            if (assembled != null) {
                container.receiveUpdate(assembled);
            }
        } catch (RuntimeException ex) {
            // Payload failures are logged under a different key from decode failures in read.
            NetworkPacketHelper.warnMalformedPacket(ex, "starmap-update-payload", "Ignoring malformed starmap update");
        }
    }
}
